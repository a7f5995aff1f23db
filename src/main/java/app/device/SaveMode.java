/*
 * Lists three policies for keeping decoded images, each tied to the integer code 0, 1 or 2.
 */
package app.device;

public enum SaveMode {

    /**
     * 不保存
     */
    NOTSAVE(0),

    /**
     * 只保存上次解码图片
     */
    SAVELASTBMP(1),

    /**
     * 保存所有解码图片
     */
    SAVEALLBMP(2);

    private int value;

    SaveMode(int value) {
        this.value = value;
    }

}
