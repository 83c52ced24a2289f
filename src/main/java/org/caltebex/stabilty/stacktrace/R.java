package org.caltebex.stabilty.stacktrace;

/**
 * Wrapper class for the application resources
 */
public final class R {
	public static final class drawable {
		public static final int stack_trace_dialog_text = 0x7f020064;
	}

	public static final class layout {
		public static final int org_caltebex_stabilty_stacktrace_main = 0x7f03001c;
		public static final int org_caltebex_stabilty_stacktrace_popup = 0x7f03001d;
	}

	public static final class id {
		public static final int org_caltebex_stabilty_stacktrace_info = 0x7f0b003a;
	}

	public static final class string {
		public static final int org_caltebex_stabilty_stacktrace_title = 0x7f050007;
		public static final int org_caltebex_stabilty_stacktrace_subject = 0x7f050008;
		public static final int org_caltebex_stabilty_stacktrace_info = 0x7f05000a;
		public static final int org_caltebex_stabilty_stacktrace_choose = 0x7f050009;
		public static final int org_caltebex_stabilty_stacktrace_cancel = 0x7f05000b;
		public static final int org_caltebex_stabilty_stacktrace_ok = 0x7f05000c;
	}

	public static final class color {
		public static final int bluetoot_devices_dialog_background = 0x7f070005;
		public static final int bluetoot_devices_dialog_dim_foreground_dark = 0x7f070006;
		public static final int bluetoot_devices_dialog_dim_foreground_dark_inverse = 0x7f070007;
		public static final int bluetoot_devices_dialog_dim_foreground_dark_disabled = 0x7f070008;
	}
}
