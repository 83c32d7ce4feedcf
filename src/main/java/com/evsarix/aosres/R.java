package com.evsarix.aosres;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0b0006;
        private string() {}
    }
    public static final class drawable {
        public static final int push_icon = 0x7f050024;
        private drawable() {}
    }
    public static final class xml {
        public static final int provider_paths = 0x7f0e0001;
        private xml() {}
    }
    private R() {}
}
