/*
 * Holds permission name constants, each string prefixed with this package's own name.
 */
package galrera.com.br.CEPROSIND;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "galrera.com.br.CEPROSIND.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "galrera.com.br.CEPROSIND.permission.RECEIVE_ADM_MESSAGE";
    }
}
