/*
 * Gathers static device facts into two records for the test report. getOsBuildInfo copies fields
 * of android.os.Build. getSystemInfo reads /proc/meminfo and /proc/cpuinfo, sizes of the data and
 * external storage volumes, Wi-Fi, telephony and secure-settings identifiers, and time since boot.
 * The helpers that read files or services wrap their work in try blocks and fall back to empty
 * strings, zeros, nulls or partial data, so one failed source does not stop the others.
 */
package com.lorvalio.ysmplayer.test;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class InfomationBuilder {

    // 创建OsBuildInfo结构:
    public static OsBuildInfo getOsBuildInfo() {
        OsBuildInfo result = new OsBuildInfo();
        result.setProduct(Build.PRODUCT);
        result.setCpuABI(Build.CPU_ABI);
        result.setTags(Build.TAGS);
        // VERSION_CODES.BASE is the constant for the first API level, not the device's level; the
        // running level is SDK_INT below.
        result.setVersionCodesBase(Build.VERSION_CODES.BASE);
        result.setVersionRelease(Build.VERSION.RELEASE);
        result.setModel(Build.MODEL);
        result.setOsSDK(Build.VERSION.SDK_INT);
        result.setDevice(Build.DEVICE);
        result.setDisplay(Build.DISPLAY);
        result.setBrand(Build.BRAND);
        result.setBoard(Build.BOARD);
        result.setFingerPrint(Build.FINGERPRINT);
        result.setOsId(Build.ID);
        result.setManufacturer(Build.MANUFACTURER);
        result.setUser(Build.USER);
        return result;
    }

    // 创建SystemInfo结构:
    public static SystemInfo getSystemInfo(Context context) {
        SystemInfo result = new SystemInfo();
        // Only the MAC, device ID and Android ID use the context; with a null context all three
        // come back as empty strings, getMacAddress by its own check and the other two through
        // their catch blocks.
        result.setTotalMemory(InfomationBuilder.getTotalMemory());
        result.setAndroidId(InfomationBuilder.getAndroidId(context));
        result.setCpuInfo(InfomationBuilder.getCpuInfo());
        result.setDeviceId(InfomationBuilder.getDeviceId(context));
        result.setMacAddress(InfomationBuilder.getMacAddress(context));
        result.setRomMemory(InfomationBuilder.getRomMemroy());
        result.setSdcardMemory(InfomationBuilder.getSDCardMemory());
        result.setStartupTime(InfomationBuilder.getUpTime());
        return result;
    }

    /**
     * 获取系统总内存信息
     * @return <String[]>系统总内存信息字段<br/>
     */
    private static String[] getTotalMemory() {
        //系统内存信息文件
        String path = "/proc/meminfo";
        // Keeps each raw line of /proc/meminfo without parsing; if reading fails partway, the
        // lines read so far are still returned.
        List<String> totalMemInfo = new LinkedList<String>();

        //读系统文件
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);

            String line;
            while (null != (line = bufferedReader.readLine())) {
                totalMemInfo.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        //返回
        String[] res = new String[totalMemInfo.size()];
        totalMemInfo.toArray(res);
        return res;
    }

    //ROM存储器
    private static Long[] getRomMemroy() {
        //得到路径
        Long[] res = new Long[2];
        // For the data directory: res[0] is total bytes, res[1] bytes available to apps; any
        // failure sets both to 0.
        try {
            String path = Environment.getDataDirectory().getPath();
            res[0] = getMemorySize(path);
            res[1] = getAvailableMemorySize(path);
        } catch (Exception e) {
            e.printStackTrace();
            res[0] = 0L;
            res[1] = 0L;
        }
        return res;
    }

    //get total memory size
    private static Long getMemorySize(String path) {
        //得到存储器
        StatFs stat = new StatFs(path);

        //得到每个扇区有个多少个字节
        long blockSize = stat.getBlockSize();

        //得到总共有多少个扇区
        long totalBlocks = stat.getBlockCount();

        // The product is computed in long so large volumes fit: 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000 bytes, past the int range.
        return blockSize * totalBlocks;
    }

    //得到可用容量
    private static Long getAvailableMemorySize(String path) {
        //得到存储器
        StatFs stat = new StatFs(path);

        //得到每个扇区有多少个字节
        long blockSize = stat.getBlockSize();

        //得到所有可用扇区个数
        long availableBlocks = stat.getAvailableBlocks();

        // Available blocks count only space usable by apps, so this can be lower than the free
        // block count.
        return blockSize * availableBlocks;
    }

    //SD卡存储器
    private static Long[] getSDCardMemory() {
        Long[] res = new Long[2];
        try {
            String SDCardState = Environment.getExternalStorageState();
            // When external storage is not mounted, both entries stay null rather than 0, so null
            // and 0 mean different things to the caller.
            if (Environment.MEDIA_MOUNTED.equals(SDCardState)) {
                String path = Environment.getExternalStorageDirectory().getPath();
                res[0] = getMemorySize(path);
                res[1] = getAvailableMemorySize(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res[0] = 0L;
            res[1] = 0L;
        }
        return res;
    }

    /**
     * 获取cpu信息
     * @return <String[]>cpu信息字段<br/>
     * 		<String[0]>cpu名字
     * 		<String[1]>cpu频率
     */
    private static String[] getCpuInfo() {
        String[] res = {"", ""};
        String path = "/proc/cpuinfo";
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(fileReader, 8192);

            //读cup名字
            String[] arrayOfString = localBufferedReader.readLine().split("\\s+");
            // Skips the label and colon: a first line "Processor : ARMv7 rev 2" splits into five
            // tokens and yields "ARMv7 rev 2 " with a trailing space.
            for (int i = 2; i < arrayOfString.length; ++i) {
                res[0] = res[0] + arrayOfString[i] + " ";
            }

            //读取cpu频率
            arrayOfString = localBufferedReader.readLine().split("\\s+");
            // The third token of the second line is taken as the frequency field.
            res[1] = res[1] + arrayOfString[2];

            //关闭文件
            localBufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String getMacAddress(Context context) {
        String res = "";
        // A null context returns the empty string without touching any system service.
        if (context == null) {
            return res;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getMacAddress() != null) {
                res = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static long getUpTime() {
        // Milliseconds since boot, including time spent in deep sleep.
        return SystemClock.elapsedRealtime();
    }

    private static String getDeviceId(Context context) {
        String res = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            res = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String getAndroidId(Context context) {
        String res = "";
        try {
            // "android_id" is the secure-settings key for the device's Android ID.
            res = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
