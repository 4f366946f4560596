package in.drarivo.dial;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int smay_dial_icon = 0x7f08008b;
    }

    public static final class xml {
        private xml() {
        }

        public static int dial_file_paths = 0x7f100000;
    }
}
