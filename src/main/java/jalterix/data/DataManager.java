/*
 * Keys must be Integer objects; getEIObjects returns null for a type never stored.
 */
package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

/**按类型保存阵列卡的数据对象: 10 通道, 11 硬盘, 12 逻辑盘
 *
 */
public class DataManager extends HashMap {
    public ArrayList getEIObjects(int type) {
        return (ArrayList) get(new Integer(type));
    }
}
