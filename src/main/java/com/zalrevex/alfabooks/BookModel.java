/*
 * Holds one book's display and playback data: the paths, the poster source, the saved position,
 * the progress percentage, a validity value and a timetable string. It is a mutable bean filled
 * either through the eight-argument constructor or through setters, and BookAdapter reads it to
 * build each row.
 */
package com.zalrevex.alfabooks;

public class BookModel {

    private String poster;
    private String bookpath;
    private String actualfile;
    private String realpath;
    private String timetable;
    /**
     * Starts at 0 only for the no-argument constructor; the eight-argument constructor overwrites
     * it with whatever value it is given, including null.
     */
    private Integer position=0;
    /**
     * Neither constructor sets the id, so setId must be called before getId is unboxed to an int
     * by callers such as BookAdapter.
     */
    private Integer id;
    private Integer valid;
    private Integer percentage;


    public BookModel() {




    }

    /**
     * The arguments are in a different order from the fields: percentage comes before poster, and
     * realpath comes last.
     */
    public BookModel(final String bookpath, final String actualfile, final Integer position, final Integer percentage, final String poster, final String timetable, final Integer valid, final String realpath) {
        super();
        this.bookpath = bookpath;
        this.actualfile= actualfile;
        this.timetable = timetable;
        this.position=position;
        this.percentage=percentage;
        this.poster= poster;
        this.valid= valid;
        this.realpath= realpath;
    }



    public Integer getId()
    {
        return id;
    }
    public void setId(Integer id)
    {
        this.id = id;
    }
    public String getPoster()
    {
        return poster;
    }
    public void setPoster(String poster)
    {
        this.poster = poster;
    }
    public String getBookpath()
    {
        return bookpath;
    }

    public void setBookpath(String bookpath)
    {
        this.bookpath = bookpath;
    }

    public String getActualfile()
    {
        return actualfile;
    }

    public void setActualfile(String actualfile)
    {
        this.actualfile = actualfile;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }
    public Integer getPosition() { return position; }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getPercentage() { return percentage; }

    public void setPercentage(Integer percentage) { this.percentage = percentage; }

    public Integer getValid() { return valid; }

    public void setValid(Integer valid) { this.valid = valid; }

    public String getRealpath() { return realpath; }

    public void setRealpath(String realpath) { this.realpath = realpath; }


}
