package com.veltanor.erp;

/**
 * Clase generada por el "empaquetador de recursos" (aapt a partir de los recursos de la aplicación).
 * Aquí se declara un identificador entero para cada archivo de recursos y cada valor especificado 
 * en los archivos de recursos.Durante la compilación, se genera una referencia a cada identificador 
 * del código fuente para que éste se pueda usar para acceder a los recursos.
 *
 * No se debe modificar nunca manualmente este archivo.
 *
 */
public final class R {
	private R() {}

    public static final class color {
        public static int fondo=0x7f020004;
        public static int navy=0x7f020005;
        private color() {}
    }
    public static final class drawable {
        public static int ic_frente=0x7f040006;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f090001;
        private string() {}
    }
    public static final class style {
        public static int Tema=0x7f0a0000;
        private style() {}
    }
    public static final class xml {
        public static int archivos=0x7f0c0000;
        public static int red=0x7f0c0001;
        private xml() {}
    }
}
