package im.shimo.react.prompt;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int prompt_color = 2131100504;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int edit_text_cursor = 2131231021;
    }

    public static final class style {
        public static int ShimoAlertDialogStyle = 2132017611;
        public static int ShimoEditTextStyle = 2132017612;

        private style() {
        }
    }

    public static final class layout {
        public static int edit_text = 2131558454;

        private layout() {
        }
    }
}
