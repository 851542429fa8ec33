/*
 * Converts between JSON and Java objects with Jackson, keeping one ObjectMapper for each distinct
 * mix of feature map, date format, time zone and direction, and reusing it on later calls. Every
 * public method passes its options to getObjectMapper. That method derives an integer key from
 * them and looks it up in the shared mappers map. On a miss it configures a new mapper and stores
 * it. Byte-array input is first decoded into a String with the named charset.
 */
package com.ixvovo.commons.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Utility class for serializing and deserializing objects using the Jackson parser.
 */
public class JsonUtils {

    /**
     * Cache of configured mappers, keyed by the hash that getObjectMapper computes from its
     * arguments; it is created on first use and never cleared.
     */
    private static Map<Integer, ObjectMapper> mappers;


    //***********************************************************************************************
    // Public methods
    //***********************************************************************************************

    public static <T> ArrayList convertJsonToCollection(String json, Class<T> generic,
                                                        Map<DeserializationFeature, Boolean> features,
                                                        String dateFormat, TimeZone zone) throws IOException {

        final ObjectMapper mapper = getObjectMapper(features, dateFormat, zone, /*isDeserializer*/true);

        // Builds an ArrayList type with the given element class, so each JSON array element is
        // bound to generic; for example, Foo.class and "[{},{}]" give a list of two Foo instances.
        return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(ArrayList.class, generic));

    }

    public static <T> ArrayList convertJsonToCollection(byte[] json, Class<T> generic,
                                                        Map<DeserializationFeature, Boolean> features,
                                                        String dateFormat, TimeZone zone, String encoding) throws IOException {

        final ObjectMapper mapper = getObjectMapper(features, dateFormat, zone, /*isDeserializer*/true);

        // An unknown charset name makes the String constructor throw UnsupportedEncodingException,
        // which reaches the caller as an IOException.
        return mapper.readValue(new String(json, encoding), mapper.getTypeFactory().constructCollectionType(ArrayList.class, generic));

    }

    public static <T> T convertJsonToObject(String json, Class<T> generic,
                                            Map<DeserializationFeature, Boolean> features,
                                            String dateFormat, TimeZone zone) throws IOException {

        final ObjectMapper mapper = getObjectMapper(features, dateFormat, zone, /*isDeserializer*/true);

        return mapper.readValue(json, generic);

    }

    public static <T> T convertJsonToObject(byte[] json, Class<T> generic,
                                            Map<DeserializationFeature, Boolean> features,
                                            String dateFormat, TimeZone zone, String encoding) throws IOException {

        final ObjectMapper mapper = getObjectMapper(features, dateFormat, zone, /*isDeserializer*/true);

        return mapper.readValue(new String(json, encoding), generic);

    }

    public static String convertObjectToJson(Object object, Map<SerializationFeature, Boolean> features,
                                             String dateFormat, TimeZone zone, String encoding) throws IOException {

        final ObjectMapper mapper = getObjectMapper(features, dateFormat, zone, /*isDeserializer*/false);

        // Jackson writes the bytes as UTF-8, and they are turned back into a String with the
        // caller's charset name.
        return new String(mapper.writeValueAsBytes(object), encoding);

    }

    //***********************************************************************************************
    // Private methods
    //***********************************************************************************************

    private static ObjectMapper getObjectMapper(final Object featuresObj, String dateFormat, TimeZone zone, boolean isDeserializer) {

        if (mappers == null) {
            mappers = new HashMap<>();
        }

        // The feature map, date format, zone and isDeserializer all feed the key.
        final HashCodeBuilder hb = new HashCodeBuilder(17, 37);
        // The feature map contributes its own hashCode, so two maps with equal entries give the
        // same key and share one mapper.
        if (featuresObj != null) hb.append(featuresObj);
        // An empty date format is left out of the key, matching the check below that sets no
        // format for it.
        if (dateFormat != null && !dateFormat.isEmpty()) hb.append(dateFormat);
        if (zone != null) hb.append(zone.getID());
        // The direction is always in the key, so a reader and a writer built from the same null
        // features, format and zone still get separate mappers.
        hb.append(isDeserializer);
        final int hashCode = hb.toHashCode();

        final ObjectMapper mapper;
        if (mappers.containsKey(hashCode)) {
            mapper = mappers.get(hashCode);
        } else {
            mapper = new ObjectMapper();

            // With a null feature map the mapper keeps Jackson's defaults in both directions,
            // including writing null properties.
            if (featuresObj != null) {
                if (isDeserializer) {
                    Map<DeserializationFeature, Boolean> features = (Map<DeserializationFeature, Boolean>) featuresObj;
                    for (DeserializationFeature feature : features.keySet()) {
                        mapper.configure(feature, features.get(feature));
                    }
                } else {
                    // Null-valued properties are left out of the output only when a serialization
                    // feature map is given.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    Map<SerializationFeature, Boolean> features = (Map<SerializationFeature, Boolean>) featuresObj;
                    for (SerializationFeature feature : features.keySet()) {
                        mapper.configure(feature, features.get(feature));
                    }
                }
            }

            // The zone is applied only together with a non-empty pattern; a zone given alone
            // changes the key but leaves date handling at Jackson's default.
            if (dateFormat != null && !dateFormat.isEmpty()) {
                DateFormat format = new SimpleDateFormat(dateFormat);
                if (zone != null) format.setTimeZone(zone);
                mapper.setDateFormat(format);
            }

            // Stored under the computed key so the next call with equal arguments returns this
            // same instance.
            mappers.put(hashCode, mapper);
        }

        return mapper;
    }

}
