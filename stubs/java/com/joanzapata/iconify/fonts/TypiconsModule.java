package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Stand-in for Iconify's Typicons module (not served): the icons the app names, drawn from a copy of
 * the machine's DejaVu Sans under the module's font name.
 */
public class TypiconsModule implements IconFontDescriptor {

	public enum TypiconsIcons implements Icon {
		typcn_warning_outline('\u26A0');

		private final char character;

		TypiconsIcons(char character) {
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
		return "iconify/android-iconify-typicons.ttf";
	}

	@Override
	public Icon[] characters() {
		return TypiconsIcons.values();
	}
}
