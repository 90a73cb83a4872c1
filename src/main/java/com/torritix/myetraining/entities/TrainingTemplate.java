/*
 * Holds a template index, a mode and an array of field type codes. It converts lists of templates
 * to and from a JSON array of objects with the keys mode, templateIndex and fieldTypes, and
 * parcels a single template. A null fieldTypes array is written as JSON null and read back as
 * null, both in JSON and in the parcel. Both JSON methods report failure by returning null rather
 * than throwing.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TrainingTemplate implements Parcelable {
    private int templateIndex;
    private int mode;
    private int[] fieldTypes;

    public int getTemplateIndex() {
        return templateIndex;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTemplateIndex(int templateIndex) {
        this.templateIndex = templateIndex;
    }

    public int[] getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(int[] fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    /**
     * Converts the list of {@link TrainingTemplate} objects to an JSON array string
     *
     * @param templates the list of objects to convert
     * @return the converted object, or null on error
     */
    public static String toJsonArray(List<TrainingTemplate> templates) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            jsonWriter.beginArray();

            // A null list throws here; the exception is caught below and the method returns null.
            for (TrainingTemplate template : templates) {
                jsonWriter.beginObject();
                jsonWriter.name("mode").value(template.getMode());
                jsonWriter.name("templateIndex").value(template.getTemplateIndex());
                jsonWriter.name("fieldTypes");
                // A null array becomes JSON null, which fromJsonArray accepts and turns back into
                // a null field.
                if (template.getFieldTypes() != null) {
                    jsonWriter.beginArray();

                    for (int type : template.getFieldTypes()) {
                        jsonWriter.value(type);
                    }

                    jsonWriter.endArray();
                } else {
                    jsonWriter.nullValue();
                }
                jsonWriter.endObject();
            }

            jsonWriter.endArray();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, never a partly written array.
            return null;
        } finally {
            try {
                // Closing a StringWriter does not discard its text, so toString below still
                // returns everything written.
                stringWriter.close();
            } catch (Exception e) {
            }
        }

        return stringWriter.toString();
    }

    /**
     * Converts the given JSON array string to a {@link List} of {@link TrainingTemplate} objects
     *
     * @param json JSON array string
     * @return a {@link List} of {@link TrainingTemplate} objects
     */
    public static List<TrainingTemplate> fromJsonArray(String json) {
        // Null or empty input gives null, while "[]" gives an empty list, so callers must handle
        // both.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        StringReader stringReader = new StringReader(json);

        JsonReader jsonReader = new JsonReader(stringReader);
        List<TrainingTemplate> result = new ArrayList<>();
        try {
            jsonReader.beginArray();

            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                TrainingTemplate template = new TrainingTemplate();
                // Keys may come in any order. A missing mode or templateIndex stays 0, and a
                // missing fieldTypes stays null.
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();

                    if ("mode".equals(name)) {
                        template.setMode(jsonReader.nextInt());
                    }

                    else if ("templateIndex".equals(name)) {
                        template.setTemplateIndex(jsonReader.nextInt());
                    } else if ("fieldTypes".equals(name)) {
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.nextNull();
                            // Skips the array parsing and leaves fieldTypes null for this
                            // template.
                            continue;
                        }

                        // fieldTypes must be null or an array of integers here. Any other value
                        // throws, and the whole result becomes null.
                        jsonReader.beginArray();
                        List<Integer> fieldTypes = new ArrayList<>();
                        while (jsonReader.hasNext()) {
                            fieldTypes.add(jsonReader.nextInt());
                        }

                        jsonReader.endArray();

                        // Copies the boxed list into a primitive array; for example, [3, 1]
                        // becomes {3, 1} and [] becomes an empty array, not null.
                        int[] fieldsArray = new int[fieldTypes.size()];
                        for (int i = 0; i < fieldTypes.size(); i++) {
                            fieldsArray[i] = fieldTypes.get(i);
                        }
                        template.setFieldTypes(fieldsArray);
                    } else {
                        // Unknown keys are skipped whole, nested values included, so extra data
                        // does not break parsing.
                        jsonReader.skipValue();
                    }
                }

                jsonReader.endObject();
                result.add(template);
            }
            jsonReader.endArray();
        } catch (Exception e) {
            e.printStackTrace();
            // A single malformed entry discards every template parsed so far.
            result = null;
        } finally {
            try {
                stringReader.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in the same order: mode, templateIndex, fieldTypes.
        dest.writeInt(this.mode);
        dest.writeInt(this.templateIndex);
        dest.writeIntArray(this.fieldTypes);
    }

    public TrainingTemplate() {
    }

    protected TrainingTemplate(Parcel in) {
        this.mode = in.readInt();
        this.templateIndex = in.readInt();
        // createIntArray returns null when a null array was written, so a null field stays null.
        this.fieldTypes = in.createIntArray();
    }

    /**
     * Required by the Parcelable contract; rebuilds each template through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TrainingTemplate> CREATOR = new Parcelable.Creator<TrainingTemplate>() {
        @Override
        public TrainingTemplate createFromParcel(Parcel source) {
            return new TrainingTemplate(source);
        }

        @Override
        public TrainingTemplate[] newArray(int size) {
            return new TrainingTemplate[size];
        }
    };
}
