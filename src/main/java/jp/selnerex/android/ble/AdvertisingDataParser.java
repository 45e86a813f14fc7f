package jp.selnerex.android.ble;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bluetoothアドバタイズメントデータをパースするクラスです。
 */
public class AdvertisingDataParser {

    /** ログ名 */
    public static final String LOG_NAME = "AdvertisingDataParser";

    public static final int AD_TYPE_FLAGS = 0x01;
    public static final int AD_TYPE_SERVICE_CLASS_UUID_INCOMPLETE16 = 0x02;
    public static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE16 = 0x03;
    public static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE32 = 0x05;
    public static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128 = 0x07;
    public static final int AD_TYPE_LOCAL_NAME_SHORTENED = 0x08;
    public static final int AD_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    public static final int AD_TYPE_TX_POWER_LEVEL = 0x0A;
    public static final int AD_TYPE_MANIFACTURE_SPECIFIC_DATA = 0xFF;


    /**
     * パース時に取得された要素をリスナーに転送するためのインタフェース。
     * パース時に取得された項目のみが通知される。
     */
    public interface ParserListener {

        /**
         * サービスUUIDがパースされた場合に送信される。
         * @param uuid サービスUUID
         */
        public void setServiceUUID(byte[] uuid);

        /**
         * Tx Power Level
         * @param txPower
         */
        public void setTxPowerLevel(byte txPower);

        /**
         * Manifacture Specific Data
         * @param companyId BluetoothSIGの規定する企業ID
         * @param specData 企業固有の情報
         */
        public void setManufacturerSpecificData(int companyId, byte[] specData);
    }

    /**
     * InputStreamから指定したサイズのデータを読み出す。
     * 
     * @param istream データ読み出し元
     * @param length 読み出しデータサイズ
     * @return 読み出し結果
     * @throws IOException lengthの指定していた値と異なるデータを読み出そうとした場合
     */
    private byte[] readBytes(InputStream istream, int length) throws IOException {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // EOF inside an element throws IOException, which parse passes on to its caller.
            int value = istream.read();
            if (value != -1) {
                result[i] = (byte) (value & 0xff);
            } else {
                throw new IOException("Unexpected EOF.");
            }
        }
        return result;
    }

    /**
     * @param stream
     * @return 符号なし16bitを返す
     * @throws IOException
     */
    private int readUnsignedShortLE(DataInputStream stream) throws IOException {
        int lsb = stream.readByte();
        int msb = stream.readByte();

        // readByte sign-extends, so each byte is masked before combining. Bytes 0x34 then 0x12
        // give 0x1234.
        return (msb & 0xff) << 8 | (lsb & 0xff);
    }

    /**
     * AdvertisingData部を読み込み、パースします。
     * - Little Endianのバイト列であることに留意
     * 
     * @param advData 広告パケット、またはスキャンレスポンスから得たデータ
     * @param listener コールバックリスナ
     * @throws IOException
     */
    public void parse(byte[] advData, ParserListener listener) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(advData));
        while (true) {
            // Each element is a length byte, a type byte, then length-1 data bytes. A zero length
            // ends parsing. Running out of data here throws EOFException to the caller instead.
            int len = dis.readUnsignedByte();
            if (len < 1) return;

            // get Advertisement Data Type
            int type = dis.readByte() & 0xff;
            // len now counts only the data bytes, so a length byte of 0x1A leaves 25.
            len--;

            int remain = 0;

            // 通知対象外のタイプ、または長さが不正な場合は読み飛ばす
            switch (type) {
            case AD_TYPE_FLAGS:
                remain = len;
                break;

            case AD_TYPE_SERVICE_CLASS_UUID_INCOMPLETE16:
            case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE16:
            case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE32:
                remain = len;
                break;

            case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128:
                // The whole data part is passed on, with no check that it is 16 bytes. Without a
                // listener it is skipped, so the stream stays aligned on the next element.
                if (len > 1 && listener != null) {
                    listener.setServiceUUID(readBytes(dis, len));
                } else {
                    remain = len;
                }
                break;
                
            case AD_TYPE_TX_POWER_LEVEL:
                // Only a single-byte value is reported, and it is passed on as a signed byte.
                if (len == 1 && listener != null) {
                    listener.setTxPowerLevel(dis.readByte());
                } else {
                    remain = len;
                }
                break;

            case AD_TYPE_MANIFACTURE_SPECIFIC_DATA:
                // Needs at least one byte after the two-byte company id.
                if (len > 2 && listener != null) {
                	// little endian 想定
                    int manufacturerId = readUnsignedShortLE(dis);
                    listener.setManufacturerSpecificData(manufacturerId, readBytes(dis, len - 2));
                } else {
                    remain = len;
                }
                break;

            default:
                remain = len;
                break;
            }

            if (remain > 0) {
                ensureSkip(dis, remain);
            }
        }
    }

    /**
     * ストリームから指定された量を読み飛ばす
     * 
     * @param dis
     * @param count
     * @throws IOException
     */
    private void ensureSkip(DataInputStream dis, int count) throws IOException {
        // skipBytes can stop short at the end of the data, so a short skip is turned into
        // EOFException.
        if (dis.skipBytes(count) != count) throw new EOFException("Unexpected EOF.");
    }
}
