/*
 * Writes an AVI-style RIFF file holding one MJPG video stream and one 16-bit stereo PCM audio
 * stream. The constructor writes every header at once with fixed sizes, taking frame count, frame
 * rate, dimensions and audio length up front. writeVideoFrame and writeAudio then append '00dc'
 * and '01wb' chunks in call order, each recording its file position in a ChunkIndex. finish must
 * come last: it appends the idx1 index, closes the stream and reopens the file to patch the RIFF
 * and movi sizes, which were first written as zero. Every multi-byte value goes out little-endian
 * through reverseInt or reverseShort followed by intToBytes or shortToBytes.
 */
package com.gi.playinglibrary.core.sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class WavWriter {
	
	int width = 0;
	int height = 0;
	double frameRate = 0;
	/**
	 * Read by the audio header and format classes while they are built, so the constructor sets it
	 * before creating them.
	 */
	int sampleRate = 0;
	short sampleSize = 2;
	int frameCount = 0;
	File outputFile = null;
	FileOutputStream outputStream = null;
	FileChannel channel = null;
	
	long lastPosition = 0;
	/**
	 * File position where the movi LIST header starts; finish patches its size field at moviStart
	 * + 4.
	 */
	long moviStart = 0;
	
	/**
	 * Collects one index entry per chunk, in the order the chunks are written.
	 */
	ChunkIndex index = null;
	
	/**
	 * audioLength is the audio stream length. All headers are written here, before any chunk.
	 */
	public WavWriter (File outFile, int width, int height, double frameRate, int frameCount, int audioLength, int sampleRate) throws Exception
	{
		//Establece la valores iniciales a los para el AVI-Resource File Format
		this.outputFile = outFile;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.frameCount = frameCount;
		
		// A non-positive rate falls back to 22050, which then feeds the audio header rate and the
		// format's byte rate.
		if(sampleRate <= 0){
			this.sampleRate = 22050;
		}else{
			this.sampleRate = sampleRate;
		}
		
		//Crea el archivo que se escribira
		outputStream = new FileOutputStream(outFile);
		// The channel's position follows the bytes written through outputStream; it supplies each
		// chunk's file offset and moviStart.
		channel = outputStream.getChannel();
		
		//Escribe las cabeceras
		RiffHeader riffHeader = new RiffHeader();
		// The order matters: the hdrl LIST opened here claims 294 bytes, which is 4 for 'hdrl'
		// plus avih 64, the video LIST 124 and the audio LIST 102, so the blocks below must keep
		// this order and these sizes.
		outputStream.write(riffHeader.toBytes());
		
		AvihHeader aviHeader = new AvihHeader();
		outputStream.write(aviHeader.toBytes());
		
		VideoStreamList videoStreamList = new VideoStreamList();
		outputStream.write(videoStreamList.toBytes());
		
		VideoStreamHeader videoStreamHeader = new VideoStreamHeader();
		outputStream.write(videoStreamHeader.toBytes());
		
		VideoStreamFormat videoStreamFormat = new VideoStreamFormat();
		outputStream.write(videoStreamFormat.toBytes());

		AudioStreamList audioStreamList = new AudioStreamList();
		outputStream.write(audioStreamList.toBytes());
		
		AudioStreamHeader audioStreamHeader = new AudioStreamHeader(audioLength);
		outputStream.write(audioStreamHeader.toBytes());
		
		AudioStreamFormat audioStreamFormat = new AudioStreamFormat();
		outputStream.write(audioStreamFormat.toBytes());
		
		// With the fixed header sizes, movi starts at byte 314: 12 for the RIFF head, 8 for the
		// hdrl LIST head, and the 294 bytes that LIST covers.
		moviStart = channel.position();
		MoviListHeader moviListHeader = new MoviListHeader();
		outputStream.write(moviListHeader.toBytes());
		
		//Inicializa los index
		index = new ChunkIndex();
	}
	
	//se escribe un frame del video en un archivo
	public void writeVideoFrame( InputStream frameData ) throws Exception
	{
		//Inicializa el numero que identifican el bloque de video
		byte[] chunkName = new byte[]{ '0', '0', 'd', 'c' };
		
		//Lee datos del archivo a agrega		
		byte[] data = new byte[ frameData.available() ];
		// The whole payload is taken from available(), so the stream must report its full length
		// up front. Short reads are read on until the payload is full.
		new DataInputStream( frameData ).readFully( data );
		int size = data.length;

		//Agrega padding para completar a 4 Bytes alineado
		long pos = channel.position();
		// Rounds pos + size up to a multiple of 4; the 8-byte chunk header leaves that remainder
		// unchanged, so the chunk ends 4-byte aligned. Example: pos 1000 with 1003 data bytes
		// gives (4 - 2003 % 4) % 4 = 1.
		int pad = ( 4 - ( (int)pos + size ) % 4 ) % 4;
		// The padded size goes into both the index entry and the chunk length field, so the pad
		// bytes count as part of the chunk.
		if( pad > 0 ) size += pad;
		// The offset is the absolute file position of the chunk header, cast to int.
		index.addVideoEntry( (int)pos, size );
		
		//escribe el tipo de bloque de datos, que ocupa como maximo una Longitud de 32-bits
		outputStream.write( chunkName );
	
		//Longitud de los datos
		outputStream.write( WavWriter.intToBytes( WavWriter.reverseInt( size ) ) );
		
		//escribe el dato principal con su longitud del CHUNK
		outputStream.write( data );
		
		//el valor del Padding(también se le puede llamar Float Bit),ya que habrá estructuras 
		//de 4 Bytes que no estarán alineadas,para ello se agregará un valor padding para completar..
		//el CHUNK a una longitud de 4 [Bytes]
		//termina la estructura del CHUNK
		if(pad > 0){
			for(int i=0; i < pad; i++){
				outputStream.write(0);
			}
		}
	}
	
	//se escribe el audio en un archivo
	public void writeAudio(byte[] audioData) throws Exception{
		//escribe el datos del audio
		
		//inicliaiza el tipo de datos
		int size = audioData.length;
		
		// Audio chunks get no padding; the index and the length field both hold the raw array
		// length.
		long pos = channel.position();
		index.addAudioEntry( (int)pos, size );
		
		outputStream.write( new byte[]{ '0', '1', 'w', 'b' } );
		
		//longitud
		outputStream.write( WavWriter.intToBytes( WavWriter.reverseInt( size ) ) );
		
		//manda los datos al archivo
		outputStream.write(audioData);
	}
	

	/**
	 * Must be the last call, because it closes outputStream and any later write on this object
	 * then fails.
	 */
	public void finish()throws Exception
	{
		//Escribe datos del indice
		byte[] idx = index.toBytes();
		// The index goes after the movi data, so its length is subtracted below when movi is
		// sized.
		outputStream.write( idx );
		
		//Cierra el archivo
		outputStream.close();
		// The length is read only after close, so every written byte is counted.
		long length = outputFile.length();
		RandomAccessFile raf = new RandomAccessFile( outputFile, "rw" );
		
		//Actualiza el tamano del archivo
		raf.seek( 4 );
		// The RIFF size leaves out its own 8-byte tag and size fields.
		raf.write( WavWriter.intToBytes( WavWriter.reverseInt( (int)length - 8 ) ) );
		
		//Actualiza el tamano del movi bloque
		raf.seek( moviStart + 4 );
		// movi spans from just after its size field (moviStart + 8) to the start of idx1. Example:
		// length 10000, moviStart 314 and a 48-byte index give 10000 - 8 - 314 - 48 = 9630. The
		// int casts assume the file length fits in an int.
		raf.write( WavWriter.intToBytes( WavWriter.reverseInt( (int)(length - 8 - moviStart - idx.length ) ) ) );
		raf.close();
	}
	
	/****************************************************************
	 * STATIC COMMON METHODS
	 ****************************************************************/
	
	// Int Reversion
	public static int reverseInt( int i )
	{
		// Swaps the byte order, so intToBytes, which emits big-endian, produces little-endian
		// bytes: 56 (0x00000038) becomes 0x38000000 and is written as 38 00 00 00.
		return (i >>> 24) | (i << 24) | ((i << 8) & 0x00ff0000) | ((i >> 8) & 0x0000ff00);
	}

	// Short Reversion
	public static short reverseShort( short s )
	{
		// The same swap for 16-bit values: 16 becomes 0x1000, which shortToBytes writes as 10 00.
		// Every short passed in here is a small non-negative value.
		return (short)( (s >>> 8) | (s << 8) );
	}

	// Int 2 Bytes
	public static byte[] intToBytes( int i )
	{
		return new byte[] { (byte)( i >>> 24 ), (byte)( (i >>> 16) & 0xff ), (byte)( (i >>> 8) & 0xff ), (byte)( i & 0xff ) };
	}
	
	// Short 2 bytes
	public static byte[] shortToBytes( short s )
	{
		return new byte[] { (byte)( s >>> 8 ), (byte)( s & 0xff ) };
	}
	
	/****************************************************************
	 * PRIVATE DATA CLASSES
	 ****************************************************************/
	private class AvihHeader
	{
		public byte[] tag = new byte[]{ 'a', 'v', 'i', 'h' };
		/**
		 * Counts the payload after tag and size: fourteen 4-byte fields, 56 bytes.
		 */
		public int size = 56;
		
		public int microSecPerFrame = 0;
		public int maxBytesPerSec = 10000000;
		public int paddingGranularity = 0;
		public int flags = 0x0830;
		public int totalFrames = 0;
		public int initialFrames = 0;
		/**
		 * Matches the two stream lists, video and audio, that the constructor writes.
		 */
		public int streams = 2;
		public int suggestedBufferSize = 0;
		public int width = 0;
		public int height = 0;
		public int[] reserved = new int[4];

		public AvihHeader()
		{
			// Example: frameRate 25 gives 40000 microseconds. A frameRate of 0 divides to
			// infinity, and the cast yields Integer.MAX_VALUE.
			microSecPerFrame = (int)( (1d / frameRate) * 1000000 );
			width = WavWriter.this.width;
			height = WavWriter.this.height;
			// Taken from the constructor argument; finish does not recount the frames actually
			// written.
			totalFrames = frameCount;
		}
		
		/**
		 * Writes the fields in declaration order. Adding a field means adding a write here and
		 * changing size and the 294-byte hdrl total.
		 */
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( intToBytes( reverseInt( microSecPerFrame ) ) );
			bytes.write( intToBytes( reverseInt( maxBytesPerSec ) ) );
			bytes.write( intToBytes( reverseInt( paddingGranularity ) ) );
			bytes.write( intToBytes( reverseInt( flags ) ) );
			bytes.write( intToBytes( reverseInt( totalFrames ) ) );
			bytes.write( intToBytes( reverseInt( initialFrames ) ) );
			bytes.write( intToBytes( reverseInt( streams ) ) );
			bytes.write( intToBytes( reverseInt( suggestedBufferSize ) ) );
			bytes.write( intToBytes( reverseInt( width ) ) );
			bytes.write( intToBytes( reverseInt( height ) ) );
			bytes.write( intToBytes( reverseInt( reserved[ 0 ] ) ) );
			bytes.write( intToBytes( reverseInt( reserved[ 1 ] ) ) );
			bytes.write( intToBytes( reverseInt( reserved[ 2 ] ) ) );
			bytes.write( intToBytes( reverseInt( reserved[ 3 ] ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class RiffHeader
	{
		public byte[] tag = new byte[]{ 'R', 'I', 'F', 'F' };
		/**
		 * Written as zero; finish overwrites it at file offset 4.
		 */
		public int size = 0;
		public byte[] formType = new byte[]{ 'A', 'V', 'I', ' ' };
		public byte[] listTag = new byte[]{ 'L', 'I', 'S', 'T' };
		/**
		 * Covers 'hdrl' and every header block through the audio format; the constructor gives the
		 * sum.
		 */
		public int headerListSize = 294;
		public byte[] headerListType = new byte[]{ 'h', 'd', 'r', 'l' };
		
		public RiffHeader()
		{
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( formType );
			bytes.write( listTag );
			bytes.write( intToBytes( reverseInt( headerListSize ) ) );
			bytes.write( headerListType );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class VideoStreamList
	{
		public byte[] tag = new byte[]{ 'L', 'I', 'S', 'T' };
		/**
		 * 116 = 'strl' 4 + strh 64 + video strf 48.
		 */
		public int size = 116;
		public byte[] listType = new byte[]{ 's', 't', 'r', 'l' };
		
		public VideoStreamList()
		{
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( listType );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class AudioStreamList
	{
		public byte[] tag = new byte[]{ 'L', 'I', 'S', 'T' };
		/**
		 * 94 = 'strl' 4 + strh 64 + audio strf 26.
		 */
		public int size = 94;
		public byte[] listType = new byte[]{ 's', 't', 'r', 'l' };
		
		public AudioStreamList()
		{
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( listType );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class VideoStreamHeader
	{
		public byte[] tag = new byte[]{ 's', 't', 'r', 'h' };
		/**
		 * 56 = fccType and handler 8 bytes, eleven 4-byte fields 44, and two shorts 4.
		 */
		public int size = 56;
		public byte[] fccType = new byte[]{ 'v', 'i', 'd', 's' };
		public byte[] handler = new byte[]{ 'M', 'J', 'P', 'G' };
		public int flags = 0;
		public short priority = 0;
		public short language = 0;
		public int initialFrames = 0;
		public int scale = 0;
		/**
		 * The int cast drops any fraction, so a frameRate of 29.97 gives 29; the constructor then
		 * sets scale to 1.
		 */
		public int rate = (int) frameRate;
		public int start = 0;
		public int length = 0;
		public int suggestedBufferSize = 0;
		public int quality = -1;
		public int sampleSize = 0;
		public int frameTop = 0;
		public int frameBottom = 0;
		
		public VideoStreamHeader()
		{
			scale = 1;
			length = frameCount;
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( fccType );
			bytes.write( handler );
			bytes.write( intToBytes( reverseInt( flags ) ) );
			bytes.write( shortToBytes( reverseShort( priority ) ) );
			bytes.write( shortToBytes( reverseShort( language ) ) );
			bytes.write( intToBytes( reverseInt( initialFrames ) ) );
			bytes.write( intToBytes( reverseInt( scale ) ) );
			bytes.write( intToBytes( reverseInt( rate ) ) );
			bytes.write( intToBytes( reverseInt( start ) ) );
			bytes.write( intToBytes( reverseInt( length ) ) );
			bytes.write( intToBytes( reverseInt( suggestedBufferSize ) ) );
			bytes.write( intToBytes( reverseInt( quality ) ) );
			bytes.write( intToBytes( reverseInt( sampleSize ) ) );
			bytes.write( intToBytes( reverseInt( frameTop ) ) );
			bytes.write( intToBytes( reverseInt( frameBottom ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class AudioStreamHeader
	{
		public byte[] tag = new byte[]{ 's', 't', 'r', 'h' };
		public int size = 56;
		
		public byte[] fccType = new byte[]{ 'a', 'u', 'd', 's' };
		public byte[] handler = new byte[]{ 1, 0, 0, 0 };
		public int flags = 0;
		public short priority = 0;
		public short language = 0;
		public int initialFrames = 0;
		public int scale = 0;
		public int rate = 0;
		public int start = 0;
		public int length = 0;
		public int suggestedBufferSize = 88200;
		public int quality = -1;
		/**
		 * Equals the blockAlign that AudioStreamFormat computes for two 16-bit channels.
		 */
		public int sampleSize = 4;
		public int frameLeft = 0;
		public int frameTop = 0;
		
		public AudioStreamHeader( int audioLength )
		{
			scale = 1;
			// With scale 1, rate carries the sample rate, and length is the audioLength given to
			// the WavWriter constructor.
			rate = sampleRate;
			length = audioLength;
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( fccType );
			bytes.write( handler );
			bytes.write( intToBytes( reverseInt( flags ) ) );
			bytes.write( shortToBytes( reverseShort( priority ) ) );
			bytes.write( shortToBytes( reverseShort( language ) ) );
			bytes.write( intToBytes( reverseInt( initialFrames ) ) );
			bytes.write( intToBytes( reverseInt( scale ) ) );
			bytes.write( intToBytes( reverseInt( rate ) ) );
			bytes.write( intToBytes( reverseInt( start ) ) );
			bytes.write( intToBytes( reverseInt( length ) ) );
			bytes.write( intToBytes( reverseInt( suggestedBufferSize ) ) );
			bytes.write( intToBytes( reverseInt( quality ) ) );
			bytes.write( intToBytes( reverseInt( sampleSize ) ) );
			bytes.write( intToBytes( reverseInt( frameLeft ) ) );
			bytes.write( intToBytes( reverseInt( frameTop ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class AudioStreamFormat
	{
		public byte[] tag = new byte[]{ 's', 't', 'r', 'f' };
		/**
		 * 18 = 2 + 2 + 4 + 4 + 2 + 2 + 2, the fields that toBytes writes after tag and size.
		 */
		public int size = 18;
		public short formatTag = 0x0001;
		public short channels = 2;//ajustado a 2 CHN
		public int samplesPerSec = sampleRate;//frecuencia de muestreo
		public short bitsPerSample = 16;//16 bits por muestra
		/**
		 * Field initializers run in order, so channels, bitsPerSample and samplesPerSec are
		 * already set. At 22050 Hz this gives 2 * 2 * 22050 = 88200, and blockAlign is 4.
		 */
		public int avgBytesPerSec = channels * (bitsPerSample / 8) * samplesPerSec;
		public short blockAlign = (short)( channels * (bitsPerSample / 8) );
		public short cbSize = 0;
		
		public AudioStreamFormat()
		{
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( shortToBytes( reverseShort( formatTag ) ) );
			bytes.write( shortToBytes( reverseShort( channels ) ) );
			bytes.write( intToBytes( reverseInt( samplesPerSec ) ) );
			bytes.write( intToBytes( reverseInt( avgBytesPerSec ) ) );
			bytes.write( shortToBytes( reverseShort( blockAlign ) ) );
			bytes.write( shortToBytes( reverseShort( bitsPerSample ) ) );
			bytes.write( shortToBytes( reverseShort( cbSize ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class VideoStreamFormat
	{
		public byte[] tag = new byte[]{ 's', 't', 'r', 'f' };
		/**
		 * Equals headerSize, since the 40 bytes start with headerSize itself and run through
		 * clrImportant.
		 */
		public int size = 40;
		public int headerSize = 40;
		public int width = 0;
		public int height = 0;
		public short planes = 1;
		public short bitCount = 24;
		public byte[] compression = new byte[]{ 'M', 'J', 'P', 'G' };
		public int imageSize = 0;
		public int xPelsPerMeter = 0;
		public int yPelsPerMeter = 0;
		public int clrUsed = 0;
		public int clrImportant = 0;
		
		public VideoStreamFormat()
		{
			width = WavWriter.this.width;
			height = WavWriter.this.height;
			// Set to the pixel count, e.g. 320x240 gives 76800.
			imageSize = WavWriter.this.width * WavWriter.this.height;
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( intToBytes( reverseInt( headerSize ) ) );
			bytes.write( intToBytes( reverseInt( width ) ) );
			bytes.write( intToBytes( reverseInt( height ) ) );
			bytes.write( shortToBytes( reverseShort( planes ) ) );
			bytes.write( shortToBytes( reverseShort( bitCount ) ) );
			bytes.write( compression );
			bytes.write( intToBytes( reverseInt( imageSize ) ) );
			bytes.write( intToBytes( reverseInt( xPelsPerMeter ) ) );
			bytes.write( intToBytes( reverseInt( yPelsPerMeter ) ) );
			bytes.write( intToBytes( reverseInt( clrUsed ) ) );
			bytes.write( intToBytes( reverseInt( clrImportant ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class MoviListHeader
	{
		public byte[] tag = new byte[]{ 'L', 'I', 'S', 'T' };
		/**
		 * Zero until finish patches it.
		 */
		public int size = 0;
		public byte[] listType = new byte[]{ 'm', 'o', 'v', 'i' };
		
		public MoviListHeader()
		{
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( listType );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class AudioChunkIndexEntry
	{
		public byte[] tag = new byte[]{ '0', '1', 'w', 'b' };
		/**
		 * Written as the entry's second field; the entry serializes to 16 bytes: tag, this value,
		 * offset and length.
		 */
		public int size = 16;
		
		public int offset = 0;
		public int length = 0;
		
		public AudioChunkIndexEntry( int offset, int length )
		{
			this.offset = offset;
			this.length = length;
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( intToBytes( reverseInt( offset ) ) );
			bytes.write( intToBytes( reverseInt( length ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class ChunkIndexEntry
	{
		/**
		 * Same layout as AudioChunkIndexEntry; only the tag differs, marking video chunks.
		 */
		public byte[] tag = new byte[]{ '0', '0', 'd', 'c' };
		public int size = 16;
		
		public int offset = 0;
		public int length = 0;
		
		public ChunkIndexEntry( int offset, int length )
		{
			this.offset = offset;
			this.length = length;
		}
		
		public byte[] toBytes() throws Exception
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			bytes.write( intToBytes( reverseInt( offset ) ) );
			bytes.write( intToBytes( reverseInt( length ) ) );
			bytes.close();
			return bytes.toByteArray();
		}
	}
	
	private class ChunkIndex
	{
		public byte[] tag = new byte[]{ 'i', 'd', 'x', '1' };
		public int size = 0;
		/**
		 * Raw list holding both entry types in the order the chunks were written.
		 */
		public ArrayList entries = new ArrayList();
		
		public ChunkIndex()
		{
		}
		
		public void addVideoEntry( int offset, int length )
		{
			entries.add( new ChunkIndexEntry( offset, length ) );
		}
		
		public void addAudioEntry( int offset, int length )
		{
			entries.add( new AudioChunkIndexEntry( offset, length ) );
		}
		
		public byte[] toBytes() throws Exception
		{
			// 16 bytes per entry: 3 frames and 3 audio chunks give 96, so idx1 takes 104 bytes
			// with its tag and size.
			size = entries.size() * 16;
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write( tag );
			bytes.write( intToBytes( reverseInt( size ) ) );
			
			for( int i = 0; i < entries.size(); i++ )
			{
				// The exact class decides which cast, and so which tag, is written for each entry.
				if( entries.get( i ).getClass().equals( AudioChunkIndexEntry.class ) )
					bytes.write( ((AudioChunkIndexEntry)entries.get( i )).toBytes() );
				else
					bytes.write( ((ChunkIndexEntry)entries.get( i )).toBytes() );
			}
			
			bytes.close();
			return bytes.toByteArray();
		}
	}
}
