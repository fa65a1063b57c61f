/*
 * Common response envelope that the other response classes here extend: a success flag plus an
 * optional error object. The error's errors value is kept untyped and converted to a list of Error
 * only when asked for.
 */
package com.zalvono.DSfile.vos;

import com.google.gson.annotations.SerializedName;
import com.zalvono.DSfile.util.Utils;

import java.util.List;

public class BaseVo {

    private boolean success;
    /**
     * Maps the JSON key "error" onto this field, which stays null when the response has no such
     * key.
     */
    @SerializedName("error")
    private ErrorVo errorVo;

    public boolean getSuccess() {
        return success;
    }

    public ErrorVo getErrorVo() {
        return errorVo;
    }

    public static class ErrorVo {
        private int code;
        private Object errors;

        public int getCode() {
            return code;
        }

        public Object getRawError() {
            return errors;
        }
        /**
         * Passes the raw errors value to Utils.safetyCastObjectToList with Error.class as the
         * element type.
         */
        public List<Error> getErrorList() {
            return Utils.safetyCastObjectToList(errors, Error.class);
        }
    }

    public static class Error {
        private int code;
        private String path;
        private String name;

        public int getCode() {
            return code;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }
    }
}
