/*
 * Highlights one image at a time in a list of ImageViews and lays sound-bank entries over those
 * images. Selecting an index first restores the previous image to its base drawable. It then posts
 * a cover drawable, followed 500 ms later by the base drawable, both loaded from the SoundEntry at
 * that index. computePositions uses each entry's key as an index into the image list and writes
 * offsets and scales back into the entry. selectedIndex is the shared state, and -1 means nothing
 * is selected.
 */
package com.gi.playinglibrary.core.sound;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gi.playinglibrary.core.view.DrawableSetter;
import com.gi.playinglibrary.core.model.SoundBank;
import com.gi.playinglibrary.core.model.SoundEntry;

import java.util.ArrayList;
import java.util.List;

public class ImageHighlighter {
	private ViewGroup container;
	private List<ImageView> images;
	private Drawable defaultDrawable;
	private String label;
	private int selectedIndex;
	private SoundBank soundBank;
	
	private List<String> names;
	
	public ImageHighlighter(ViewGroup container, List<ImageView> images, Drawable defaultDrawable, String source){
		// Starts with an empty SoundBank and selectedIndex -1, so nothing shows as selected until
		// select is called.
		this(container, images, defaultDrawable, source, new SoundBank(), -1);
	}
	
	private ImageHighlighter(ViewGroup container, List<ImageView> images, Drawable defaultDrawable, String source, SoundBank soundBank, int selectedIndex){
		this.container = container;
		this.label = source;
		// A null list becomes an empty one, so the size checks in select, refreshSelected and
		// computePositions can always run.
		if(images != null){
			this.images = images;
		}else{
			this.images = new ArrayList<ImageView>();
		}
		this.names = new ArrayList<String>();
		this.selectedIndex = selectedIndex;
		this.defaultDrawable = defaultDrawable;
		this.soundBank = soundBank;
	}
	
	//marca la imagen
	public void select(int index){
		
		// Only the upper bound is checked: select(-1) clears the current selection and stores -1,
		// which refreshSelected then ignores, so it acts like clearSelection.
		if(index < this.images.size()){
			// Clearing first restores the old image while selectedIndex still points at it;
			// refreshSelected finds the image only through that index.
			clearSelection();
			this.selectedIndex = index;
			refreshSelected(true);
		}
	}
	
	//desmarca la imagen
	public void clearSelection(){
		refreshSelected(false);
		this.selectedIndex = -1;
	}
	
	//actualiza la imagen desde resource
	private void refreshSelected(boolean select){
		if(selectedIndex >= 0 && selectedIndex < images.size()){
			ImageView v = images.get(selectedIndex);
			if(select){
				showSelected(v);
			}else{
				showUnselected(v);
			}
		}
	}
	
	//muestra la imagen tapada
	private void showSelected(ImageView v){
		// Without a bank or an entry for this index, the cover stays the default drawable and no
		// base drawable is loaded.
		Drawable coverDrawable = defaultDrawable;
		Drawable baseDrawable = null;
		if(soundBank != null){
			SoundEntry entry = soundBank.getEntry(selectedIndex);
			if(entry != null){

				coverDrawable = ImageCache.loadResourceDrawable(container.getContext(), entry.getSecondaryName());
				String baseFilename = entry.getBaseName();
				
				if(baseFilename != null && baseFilename.length() > 0){
					baseDrawable = ImageCache.loadResourceDrawable(container.getContext(), baseFilename);
				}
			}
		}
		
		// The cover is shown at once and the base drawable 500 ms later; the delayed post happens
		// even when baseDrawable is null.
		v.post(new DrawableSetter(v, coverDrawable));
		v.postDelayed(new DrawableSetter(v, baseDrawable), 500);
		
	}
	
	//muestra la imagen por debajo
	private void showUnselected(ImageView v){
		Drawable baseDrawable = null;
		if(soundBank != null){
			SoundEntry entry = soundBank.getEntry(selectedIndex);
			if(entry != null){
				String baseFilename = entry.getBaseName();
				
				if(baseFilename != null && baseFilename.length() > 0){
					baseDrawable = ImageCache.loadResourceDrawable(container.getContext(), baseFilename);
				}
			}
		}
		
		
		v.post(new DrawableSetter(v, baseDrawable));
	}
	
	public boolean computePositions(){
		boolean result = false;
		int coords = 0;
		
		List<SoundEntry> entries = this.soundBank != null ? this.soundBank.getEntries() : null;
		
		if(soundBank != null && entries != null && entries.size() > 0){

			for(SoundEntry entry: entries){
				int key = entry.getKey();
				// Entries whose key is not below the image count are skipped and keep their
				// previous offsets and scales.
				if(images != null && images.size() > key){
					ImageView image = images.get(key);
					
					if(image != null){
						int[] offset = getOffsetInGroup(image, container);
						float offsetX = offset[0];
						float offsetY = offset[1];
						float width = image.getWidth();
						float height = image.getHeight();
						
						// Views that have not been laid out report zero size, so before layout no
						// entry is updated and the method returns false.
						if(width > 0 && height > 0){
							entry.offsetX = offsetX;
							if(entry.left > 0){
								// Example: an image at offset (100, 50), sized 200x100, with left
								// 4 gives offsetX 100 + 200/4 = 150, and a width factor of 0.5
								// gives scaleX 100.
								entry.offsetX += width/entry.left;
							}
							
							entry.offsetY = offsetY;
							if(entry.top > 0){
								entry.offsetY += height/entry.top;
							}
							
							entry.scaleX = entry.width * width;
							entry.scaleY = entry.height * height;
							
							coords++;
						}
					}
				}
			}
			
			if(coords > 0){
				result = true;
			}
		}

		
		return result;
	}
	
	/**
	 * Adds each ancestor's left and top to the view's own until the direct parent is group, so the
	 * view must lie inside group; e.g. a view at (10, 5) inside a child at (40, 20) gives (50,
	 * 25).
	 */
	private int[] getOffsetInGroup(View v, ViewGroup group){
		View current = v;
		
		int[] offset = {current.getLeft(), current.getTop()};
		
		while(current.getParent() != group){
			View parent = (View)current.getParent();
			offset[0] += parent.getLeft();
			offset[1] += parent.getTop();
			current = parent;
		}
		
		return offset;
	}
	
	public void setNames(List<String> names){
		this.names = names;
	}
	
	public SoundEntry getEntry(int index)
	{
		// Throws if soundBank was set to null.
		return soundBank.getEntry(index);
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public SoundBank getSoundBank() {
		return soundBank;
	}

	public void setSoundBank(SoundBank soundBank) {
		this.soundBank = soundBank;
	}
	
	
}
