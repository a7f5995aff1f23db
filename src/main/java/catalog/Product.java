package catalog;

import java.io.Serializable;

/**
 * One goods-voucher (kalabarg) product: its id, its name and its barcode code, with the count and
 * price that a scan may add. It travels between screens as a serializable extra.
 */
public class Product implements Serializable {

    private String id;
    private String name;
    private String code;
    private String count;
    private String price;

    public Product() {
    }

    public Product(String id, String name, String code, String count, String price) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.count = count;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getCount() {
        return count;
    }

    public String getPrice() {
        return price;
    }
}
