package com.caltaren.app.sqlite.data;

/**
 * One row of the TV genres table: its id and the genre name.
 */
public class TvGenre {

    public int _id;
    public String genreName;

    public TvGenre(int id, String genreName) {
        this._id = id;
        this.genreName = genreName;
    }
}
