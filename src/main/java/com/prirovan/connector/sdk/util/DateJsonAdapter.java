package com.prirovan.connector.sdk.util;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the C1 APIs: ISO 8601 strings such as 2024-05-01T12:30:00.000Z (milliseconds
 * optional on input), written in UTC.
 */
public class DateJsonAdapter extends JsonAdapter<Date> {

    private static final String WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX";

    @Override
    public Date fromJson(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        String value = reader.nextString();
        for (String pattern : new String[]{WITH_MILLIS, WITHOUT_MILLIS}) {
            try {
                return format(pattern).parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new JsonDataException("Not an ISO 8601 date: " + value + " at " + reader.getPath());
    }

    @Override
    public void toJson(JsonWriter writer, Date value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(format(WITH_MILLIS).format(value));
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
