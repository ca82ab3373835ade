package com.dortero.cornedbeef;

/**
 * Resource ids for CoachMarks
 */
public final class R {

	private R() { }

	public static final class drawable {
		private drawable() { }
		public static final int bubble_coach_mark_bg = 0x7f070066;
		public static final int ic_pointy_mark_down = 0x7f070092;
		public static final int ic_pointy_mark_up = 0x7f070093;
		public static final int highlight_coach_mark_bg = 0x7f07008b;
	}

	public static final class anim {
		private anim() { }
		public static final int coach_mark_show = 0x7f01000e;
		public static final int coach_mark_hide = 0x7f01000c;
		public static final int coach_mark_overshoot_interpolator = 0x7f01000d;
	}

	public static final class string {
		private string() { }
		public static final int app_name = 0x7f10003a;
	}

	public static final class color {
		private color() { }
		public static final int bell_teal = 0x7f050020;
		public static final int transluscent_background = 0x7f05009c;
	}

	public static final class dimen {
		private dimen() { }
		public static final int coach_mark_border_radius = 0x7f060050;
		public static final int punchhole_coach_mark_gap = 0x7f0600d3;
		public static final int punchhole_coach_mark_horizontal_padding = 0x7f0600d4;
		public static final int punchhole_coach_mark_vertical_padding = 0x7f0600d5;
	}

	public static final class style {
		private style() { }
		public static final int CoachMarkAnimation = 0x7f1100c9;
	}

	public static final class id {
		private id() { }
		public static final int coach_mark_content = 0x7f080072;
		public static final int bottom_arrow = 0x7f080064;
		public static final int top_arrow = 0x7f080173;
	}

	public static final class layout {
		private layout() { }
		public static final int bubble_coach_mark = 0x7f0b0024;
		public static final int layered_coach_mark = 0x7f0b0049;
		public static final int highlight_coach_mark = 0x7f0b0048;
		public static final int punchhole_coach_mark = 0x7f0b005b;
	}
}
