/*
 * Carries a server status message: a title and description with matching keys, an option number
 * and string parameters. getFormattedParam parses each parameter as an ISO date and formats it as
 * a short date and time. It uses the first locale of the app's current configuration, or the JVM
 * default locale when that is unavailable.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.example.myapp.MyApplication;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.Logger2;
import app.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerStatusResponse extends ResponseBase {
    // region VARIABLES
    private String title;
    private String titleKey;
    private String description;
    private String descriptionKey;
    /**
     * Raw parameter strings as received; getFormattedParam treats each one as an ISO date.
     */
    private String[] param;
    private int option;
    // endregion

    // region METHODS
    // region GETTERS AND SETTERS
    public String getTitle() {
        return title;
    }
    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleKey() {
        return titleKey;
    }
    @JsonProperty("title_key")
    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getDescription() {
        return description;
    }
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }
    @JsonProperty("description_key")
    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    public String[] getParam() {
        return param;
    }
    // Formats each date parameter in the app's current locale
    public String[] getFormattedParam() {
        // A null or empty array is returned unchanged, so a null input gives null back rather than
        // an empty array.
        if(param != null && param.length > 0) {
            String[] result = new String[param.length];

            for(int i = 0; i < param.length; i++) {
                Date date = Utils.parseIsoDate(param[i]);

                // Resources and locale are looked up again for each element, so every string uses
                // the configuration current at that moment.
                Resources resources = MyApplication.getInstance().getResources();
                Configuration configuration = resources.getConfiguration();

                Locale locale;

                // Falls back to Locale.getDefault when the configuration is missing, lists no
                // locales, or has a null first entry; otherwise the first, preferred locale is
                // used.
                if(!(configuration != null
                        && configuration.getLocales().size() > 0
                        && configuration.getLocales().get(0) != null)) {
                    locale = Locale.getDefault();
                } else {
                    locale = configuration.getLocales().get(0);
                }

                // Both the date and time parts use the SHORT style, giving a compact string whose
                // order and separators depend on the locale.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                String formattedTime = df.format(date);

                // The result array keeps the input order, so result[i] is always the formatted
                // form of param[i].
                result[i] = formattedTime;

                Logger2.log("requestServerState", "getFormattedParam[" + i + "]: " + formattedTime);
            }

            Logger2.log("requestServerState", "getFormattedParam length: " + result.length);

            return result;
        }
        return param;
    }
    @JsonProperty("param")
    public void setParam(String[] param) {
        this.param = param;
    }

    public int getOption() {
        return option;
    }
    @JsonProperty("option")
    public void setOption(int option) {
        this.option = option;
    }
    // endregion
    // endregion
}
