package com.ralberia.tutorialview;

public final class R {
	public static final class anim {
		public static final int dummy=0x7f040011;
		public static final int tutorial_info_view_fade_in=0x7f04002a;
		public static final int tutorial_info_view_fade_out=0x7f04002b;
	}
	public static final class color {
		public static final int bright_purple=0x7f0e0022;
	}
	public static final class id {
		public static final int got_it_button_view=0x7f0f00da;
		public static final int skip_button_view=0x7f0f019a;
		public static final int title_view=0x7f0f019c;
		public static final int tutorial_info_text=0x7f0f019d;
		public static final int tutorial_layout=0x7f0f007b;
	}
	public static final class layout {
		public static final int activity_tutorial_layout=0x7f030019;
		public static final int got_it_button_view=0x7f030036;
		public static final int skip_button_view=0x7f030062;
		public static final int title_view=0x7f030066;
		public static final int tutorial_text=0x7f030067;
		public static final int tutorial_text_custom_test=0x7f030068;
	}
	public static final class string {
		public static final int got_it_button_text=0x7f080161;
		public static final int skip_button_text=0x7f080176;
	}
	public static final class style {
		public static final int TutorialActivityTheme=0x7f0a0076;
	}
}
