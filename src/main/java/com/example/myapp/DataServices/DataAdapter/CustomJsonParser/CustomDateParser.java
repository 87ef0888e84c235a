/*
 * Turns a JSON string into a Date for Jackson, using the static parse, which other code can also
 * call directly. When Utils.parseIsoDate returns null, parse returns Date(0), the Unix epoch, so
 * parse itself never returns null.
 */
package com.example.myapp.DataServices.DataAdapter.CustomJsonParser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import app.util.Utils;

public class CustomDateParser extends JsonDeserializer<Date> {

    public CustomDateParser() {}

    public static Date parse(final String date) {
        Date r = Utils.parseIsoDate(date);
        if (r != null)
            return r;
        else
            return new Date(0);
    }

    @Override
    public Date deserialize(final JsonParser parser, final DeserializationContext cxt) throws IOException {
        // The token's text goes through the same epoch fallback as direct calls to parse.
        return parse(parser.getText());
    }
}
