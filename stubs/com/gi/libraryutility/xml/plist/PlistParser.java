// Stand-in for the maker's libraryutility (not served): parses a property list with dd-plist into
// Map, List, String, Integer, Double and Boolean values.
package com.gi.libraryutility.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlistParser {
	private InputStream input;

	public PlistParser(InputStream input) {
		this.input = input;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> parse() {
		try {
			return (Map<String, Object>) convert(PropertyListParser.parse(input));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid plist", e);
		}
	}

	private static Object convert(NSObject value) {
		if (value instanceof NSDictionary) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) value).entrySet()) {
				map.put(entry.getKey(), convert(entry.getValue()));
			}
			return map;
		}
		if (value instanceof NSArray) {
			List<Object> list = new ArrayList<Object>();
			for (NSObject item : ((NSArray) value).getArray()) {
				list.add(convert(item));
			}
			return list;
		}
		if (value instanceof NSNumber) {
			NSNumber number = (NSNumber) value;
			if (number.isBoolean()) {
				return number.boolValue();
			}
			return number.isInteger() ? (Object) number.intValue() : (Object) number.doubleValue();
		}
		if (value instanceof NSString) {
			return ((NSString) value).getContent();
		}
		return value == null ? null : value.toJavaObject();
	}
}
