package com.synerio.yixianpai.resources;

public final class R {
	
	private R() {}
	
	public static final class raw {
	
		private raw() {} 
		
		public static final int synerio_logo = 0x7f0a0000;
	}
	

	public static final class layout {
	
		private layout() {} 
		
		public static final int splash = 0x7f080014;
	}


	public static final class id {

		private id() {}

		public static final int video_view = 0x7f0600c1;

		public static final int black_screen = 0x7f06003b;
	}
}
