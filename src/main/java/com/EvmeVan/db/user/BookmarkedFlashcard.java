/*
 * Records a flashcard bookmark as a row keyed by resource_uri, with the flashcard link, a bookmark
 * flag, a creation date and the device id. The constructor marks the new row as bookmarked and
 * tags it with this device's id.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Flashcard;

/**
 * A bookmarked flashcard. Unbookmarking keeps the row with is_bookmarked false, which reads skip;
 * bookmarking again replaces it (one row per flashcard).
 */
public class BookmarkedFlashcard extends DbElement {
    public static final DbTable<BookmarkedFlashcard> table = new DbTable<>(BookmarkedFlashcard.class);
    public static final DbParcelable<BookmarkedFlashcard> CREATOR = new DbParcelable<>(BookmarkedFlashcard.class);
    @DbId
    public DbString resource_uri;
    /**
     * The unique index on the flashcard link allows at most one row per flashcard.
     */
    @DbUniqueIndex
    public DbElementField<Flashcard> flashcard = new DbElementField<>(Flashcard.table);
    /**
     * Rows are filtered on this flag holding the value true.
     */
    @DbFilter(values = "true")
    public DbBoolean is_bookmarked;
    @DbCreationDate
    public DbString client_creation_date;
    public DbString device_uuid;

    public BookmarkedFlashcard() { }

    public BookmarkedFlashcard(Flashcard flashcard) {
        this.flashcard.setElement(flashcard);
        is_bookmarked.set(true);
        device_uuid.set(LtgApp.ANDROID_UID);
    }
}
