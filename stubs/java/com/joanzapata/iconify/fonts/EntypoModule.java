package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Stand-in for Iconify's Entypo module (not served): the icons the app names, drawn from a copy of
 * the machine's DejaVu Sans under the module's font name.
 */
public class EntypoModule implements IconFontDescriptor {

	public enum EntypoIcons implements Icon {
		entypo_triangle_up('\u25B2'),
		entypo_triangle_down('\u25BC');

		private final char character;

		EntypoIcons(char character) {
			this.character = character;
		}

		@Override
		public String key() {
			return name().replace('_', '-');
		}

		@Override
		public char character() {
			return character;
		}
	}

	@Override
	public String ttfFileName() {
		return "iconify/android-iconify-entypo.ttf";
	}

	@Override
	public Icon[] characters() {
		return EntypoIcons.values();
	}
}
