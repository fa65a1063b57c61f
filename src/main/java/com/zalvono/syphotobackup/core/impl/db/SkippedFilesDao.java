/*
 * Records skipped files: each is added as a row, read back in skip order and cleared together.
 */
package com.zalvono.syphotobackup.core.impl.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SkippedFilesDao {

    /**
     * Ids are generated, so a file skipped again gets another row.
     */
    @Insert
    void insert(SkippedFilesTable skippedFile);

    /**
     * In the order the files were skipped.
     */
    @Query("SELECT * FROM skipped_files ORDER BY id ASC")
    List<SkippedFilesTable> queryAll();

    @Query("DELETE FROM skipped_files")
    void removeAll();
}
