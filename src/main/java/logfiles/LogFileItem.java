package logfiles;

import model.ItemModel;

/**
 * A log file in the list of LogListActivity: the name of a file in the log folder.
 */
public class LogFileItem extends ItemModel {

    private final String fileName;

    /**
     * position is the row of the file in the list; the list gives each file the same number as
     * its id.
     */
    public LogFileItem(int id, int position, String fileName, int type) {
        super(id, type);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
