package com.velnotix;

public final class R {
    public static final class string {
        public static final int changelog_close = 2131427349;
        public static final int title_changelog = 2131427348;
    }

    public static final class xml {
        public static final int changelog = 2131034112;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492953;
        public static final int AppTheme = 2131492954;
    }
}
