/*
 * Maps the answer of a registration check. On success, Jackson fills three public name lists from
 * "invalid", "conflict" and "valid", plus a result code. On rejection, "errors" is read into the
 * nested ErrorResponse, whose "children" object holds one FieldError per known field. The nested
 * classes mirror that JSON nesting, so reaching a field's messages means walking errors, children,
 * field and errors, and any link may be null. Unknown keys are skipped at every level.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Answer of a registration check: the names of the fields found invalid, already taken
 * (conflict) or valid. A rejected request carries an error response instead, with the server's
 * messages per field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidateResponse extends ResponseBase implements Serializable {
    /**
     * Public fields bound directly through their annotations; each is null, not an empty list,
     * when its key is absent.
     */
    @JsonProperty("invalid")
    public ArrayList<String> invalid;
    @JsonProperty("conflict")
    public ArrayList<String> conflict;
    @JsonProperty("valid")
    public ArrayList<String> valid;

    /**
     * Starts as "200", so an answer without "result_code" still reports that code. A "result_code"
     * value in the JSON overrides it, and a JSON null sets it to null.
     */
    private String resultCode = "200";
    /**
     * Null unless the answer has an "errors" key.
     */
    private ErrorResponse errorResponse;

    /**
     * Jackson builds the object through this no-argument constructor, so the initial values above
     * hold until the JSON sets them.
     */
    public ValidateResponse() {
        // Left blank intentionally
    }

    @JsonProperty("result_code")
    public String getResultCode() {
        return resultCode;
    }
    @JsonProperty("result_code")
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The names follow no bean pattern, so the annotations alone decide that these methods read
     * and write "errors".
     */
    @JsonProperty("errors")
    public ErrorResponse get_error_response() {
        return errorResponse;
    }
    @JsonProperty("errors")
    public void set_error_response(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    @Override
    public String toString() {
        return "ValidateResponse{invalid=" + invalid + ", conflict=" + conflict + ", valid=" + valid + ", resultCode=" + resultCode + ", errorResponse=" + errorResponse + "}";
    }

    /**
     * The error part of a rejected request; its children hold the messages per field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ErrorResponse implements Serializable {
        /**
         * Null when "errors" has no "children" object.
         */
        private ChildErrorResponse childErrorResponse;

        @JsonProperty("children")
        public ChildErrorResponse get_child_error_response() {
            return childErrorResponse;
        }
        @JsonProperty("children")
        public void set_child_error_response(ChildErrorResponse childErrorResponse) {
            this.childErrorResponse = childErrorResponse;
        }

        @Override
        public String toString() {
            return "ErrorResponse{children=" + childErrorResponse + "}";
        }
    }

    /**
     * The messages per field; a field without messages is null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChildErrorResponse implements Serializable {
        /**
         * Each field reads its own key: "email", "country", "city", "zip_code", "reg_lat_lon" and
         * "google_place_id". A field stays null when the server sends no messages for it. Messages
         * for any other field are dropped, because unknown keys are ignored.
         */
        private FieldError emailError;
        private FieldError countryError;
        private FieldError cityError;
        private FieldError zipCodeError;
        private FieldError regLatLonError;
        private FieldError googlePlaceIdError;

        @JsonProperty("email")
        public FieldError getEmailError() {
            return emailError;
        }
        @JsonProperty("email")
        public void setEmailError(FieldError emailError) {
            this.emailError = emailError;
        }

        @JsonProperty("country")
        public FieldError getCountryError() {
            return countryError;
        }
        @JsonProperty("country")
        public void setCountryError(FieldError countryError) {
            this.countryError = countryError;
        }

        @JsonProperty("city")
        public FieldError getCityError() {
            return cityError;
        }
        @JsonProperty("city")
        public void setCityError(FieldError cityError) {
            this.cityError = cityError;
        }

        @JsonProperty("zip_code")
        public FieldError getZipCodeError() {
            return zipCodeError;
        }
        @JsonProperty("zip_code")
        public void setZipCodeError(FieldError zipCodeError) {
            this.zipCodeError = zipCodeError;
        }

        @JsonProperty("reg_lat_lon")
        public FieldError getRegLatLonError() {
            return regLatLonError;
        }
        @JsonProperty("reg_lat_lon")
        public void setRegLatLonError(FieldError regLatLonError) {
            this.regLatLonError = regLatLonError;
        }

        @JsonProperty("google_place_id")
        public FieldError getGooglePlaceIdError() {
            return googlePlaceIdError;
        }
        @JsonProperty("google_place_id")
        public void setGooglePlaceIdError(FieldError googlePlaceIdError) {
            this.googlePlaceIdError = googlePlaceIdError;
        }

        @Override
        public String toString() {
            return "ChildErrorResponse{email=" + emailError + ", country=" + countryError + ", city=" + cityError + ", zip_code=" + zipCodeError + ", reg_lat_lon=" + regLatLonError + ", google_place_id=" + googlePlaceIdError + "}";
        }
    }

    /**
     * The server's messages for one field, as it words them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldError implements Serializable {
        /**
         * For example, {"errors":{"children":{"email":{"errors":["x"]}}}} ends here as the
         * one-element array ["x"], reached through
         * get_error_response().get_child_error_response().getEmailError().get_errors().
         */
        private String[] errors;

        @JsonProperty("errors")
        public String[] get_errors() {
            return errors;
        }
        @JsonProperty("errors")
        public void set_errors(String[] errors) {
            this.errors = errors;
        }

        @Override
        public String toString() {
            // Arrays.toString prints a null array as "null" instead of throwing.
            return "FieldError{errors=" + Arrays.toString(errors) + "}";
        }
    }
}
