/*
 * Wraps a list of ConfigItem objects, storing the caller's list reference itself.
 */
package pos.message;

import java.util.List;

public class ResultList {

	public List<ConfigItem> items;

public ResultList(List<ConfigItem> configItemList){
		items = configItemList;
	}

	public List<ConfigItem> getItems() {
		return items;
	}
}
