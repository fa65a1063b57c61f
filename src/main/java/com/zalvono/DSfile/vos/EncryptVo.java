/*
 * Response whose data carries encryption parameters: a cipher key, a cipher token, a public key
 * and a server time, each returned unchanged by its getter.
 */
package com.zalvono.DSfile.vos;

public class EncryptVo extends BaseVo{

    private CipherData data;

    public CipherData getData() {
        return data;
    }

    public class CipherData {

        private String cipherkey;
        private String ciphertoken;
        private String public_key;
        /**
         * The server time is parsed into an int.
         */
        private int server_time;

        public String getCipherKey() {
            return cipherkey;
        }

        public String getCipherToken() {
            return ciphertoken;
        }

        public String getPublicKey() {
            return public_key;
        }

        public int getServerTime() {
            return server_time;
        }
    }
}
