// 平台替身：16 位随机标识
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
