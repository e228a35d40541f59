/*
 * Builds the entry list from a header line followed by lines that start with digits and a colon,
 * such as "3:...", each becoming a FileAttribute3; other lines are skipped and an empty list gives
 * an empty header.
 */
package org.brivevan.attachecase.entity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInformation3 extends FileInformation {
	public FileInformation3(List <String> list) {
		header = list.size() > 0 ? list.get(0) : "";
		if (list.size() < 2) { return; }

		Pattern p = Pattern.compile("^([0-9]+):");
		for (int i = 1; i < list.size(); i++) {
			Matcher m = p.matcher(list.get(i));
			if (m.find()) {
				FileAttribute3 attr = new FileAttribute3(list.get(i));
				files.add(attr);
			}
		}
	}
}
