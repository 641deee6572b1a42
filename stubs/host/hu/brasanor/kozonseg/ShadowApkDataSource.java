// Stand-in for a part of the device's package manager that Robolectric lacks: reading a signed
// APK's blocks for its digest. The framework maps them into a DirectByteBuffer, which the JDK does
// not let it build; this reads the same bytes through a heap buffer.
package hu.brasanor.kozonseg;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException {
        FileDescriptor file = ReflectionHelpers.getField(source, "mFd");
        long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
        // The channel is not closed: the descriptor belongs to the caller.
        FileChannel channel = new FileInputStream(file).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("Short APK");
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
