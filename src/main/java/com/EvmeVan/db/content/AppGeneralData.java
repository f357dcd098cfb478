/*
 * Content row of general reference data with English and two Chinese titles, an order, an integer
 * type and an enum value, keyed by resource_uri and tagged version 7006; getTitle picks the title
 * for the current user language.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserInfo;

@DbElement.DbVersion(version= "7006")
public class AppGeneralData extends DbElement {
    public static final DbTable<AppGeneralData> table = new DbTable<>(AppGeneralData.class);
    public static final DbParcelable<AppGeneralData> CREATOR = new DbParcelable<>(AppGeneralData.class);
    public DbString title_english;
    public DbString title_simplified_chinese;
    public DbString title_traditional_chinese;
    public DbInteger order;
    public DbInteger type;
    public DbString enum_value;
    @DbId
    public DbString resource_uri;

    public enum GeneralDataType {
        ETHNICITY,
        CONCENTRATION,
        WORLD_REGION,
        FINANCIAL_AID,
        NATIVE_LANGUAGE,
        COUNTRY,
        STATE,
        UNDERGRADUATE_MAJOR,
        EDUCATIONAL_BACKGROUND,
        WORK_EXPERIENCE,
        UNDERGRADUATE_GPA,
        TEACHING_FORMAT,
        POST_MBA,
        UNDERGRADUATE_INSTITUTE
    }

    /**
     * Starts from English, switches to the Simplified or Traditional Chinese title for those
     * languages, and goes back to English when that title is null or empty. Example: a Traditional
     * Chinese user with an empty Traditional title gets the English one.
     */
    public String getTitle() {
        User.Language language = UserInfo.getInstance().getLanguage();
        String title = title_english.getValue();
        if (language == User.Language.SIMPLIFIED_CHINESE) {
            title = title_simplified_chinese.getValue();
        }
        if (language == User.Language.TRADITIONAL_CHINESE) {
            title = title_traditional_chinese.getValue();
        }
        if (title == null || title.isEmpty()) {
            title = title_english.getValue();
        }
        return title;
    }
}
