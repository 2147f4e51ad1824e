/*
 * Stand-in for com.licheedev:android-serialport, whose AAR no registry here serves and whose
 * native code cannot load on this host: the builder and the members PsamUtil and Zg690Util call,
 * over the same plain device file as the reader SDK's stand-in.
 */
package android.serialport;

import java.io.File;
import java.io.IOException;

public class SerialPort extends com.zkteco.android.util.SerialPort {
    private SerialPort(String device, int baudrate) throws IOException {
        super(new File(device), baudrate);
    }

    public static Builder newBuilder(String device, int baudrate) {
        return new Builder(device, baudrate);
    }

    public void tryClose() {
        close();
    }

    public static final class Builder {
        private final String device;
        private final int baudrate;

        private Builder(String device, int baudrate) {
            this.device = device;
            this.baudrate = baudrate;
        }

        /** Open flags of the native open(2); a plain file open takes none. */
        public Builder flags(int flags) {
            return this;
        }

        public SerialPort build() throws IOException {
            return new SerialPort(device, baudrate);
        }
    }
}
