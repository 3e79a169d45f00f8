package br.com.brimelix.mesa;

public final class R {

    public static final class color {
        public static int fundo = 0x7f020004;
        public static int marca = 0x7f020005;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Mesa = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int atualizacao_caminhos = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;

        private xml() {
        }
    }

    private R() {
    }
}
