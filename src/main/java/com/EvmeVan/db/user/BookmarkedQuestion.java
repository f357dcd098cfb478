package com.EvmeVan.db.user;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Question;

/**
 * A bookmarked question. Unbookmarking keeps the row with is_bookmarked false, which reads skip;
 * bookmarking again replaces it (one row per question).
 */
public class BookmarkedQuestion extends DbElement {
    public static final DbTable<BookmarkedQuestion> table = new DbTable<>(BookmarkedQuestion.class);
    public static final DbParcelable<BookmarkedQuestion> CREATOR = new DbParcelable<>(BookmarkedQuestion.class);
    @DbId
    public DbString resource_uri;
    @DbUniqueIndex
    public DbElementField<Question> question = new DbElementField<>(Question.table);
    @DbFilter(values = "true")
    public DbBoolean is_bookmarked;
    @DbCreationDate
    public DbString client_creation_date;
    public DbString device_uuid;

    public BookmarkedQuestion() { }

    public BookmarkedQuestion(Question question) {
        this.question.setElement(question);
        is_bookmarked.set(true);
        device_uuid.set(LtgApp.ANDROID_UID);
    }
}
