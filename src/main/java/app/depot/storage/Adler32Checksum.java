package app.depot.storage;

import java.util.zip.Adler32;

final class Adler32Checksum extends Adler32 {
}
