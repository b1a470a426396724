/*
 * Builds YUM repository metadata in the directory named by the first argument, for packages named
 * by the remaining arguments, without reading any RPM file. main wraps each name as an
 * RpmArtifact, builds a sink that writes files below the output directory, and builds a context
 * whose signing fields come from environment variables. It then passes these, with extract, to
 * YumRepoMetadataWriter.write, which calls extract for each artifact. extract builds the package
 * metadata from the file name alone.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.yum.writer.YumRepoMetadataWriter;

/**
 * The caller's part: writes OUTPUT_DIR/repodata/ for packages named name-version-release.arch,
 * signed when GPG_PRIVATE_KEY and GPG_PASSPHRASE are set (GPG_PUBLIC_KEY adds repomd.xml.key).
 */
public class YumRepoExample {
    /**
     * Splits name-version-release.arch.rpm from the right: for "hello-2.10-1.el9.x86_64.rpm" the
     * groups are "hello", "2.10", "1.el9" and "x86_64", so the name itself may contain hyphens.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("(.+)-([^-]+)-([^-]+)\\.([^.-]+)\\.rpm");

    public static void main(String[] args) {
        // The first argument is required; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        Path outputDir = Paths.get(args[0]);
        List<RpmArtifact> artifacts = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // Declared inside the loop so each lambda captures its own effectively final path; the
            // loop index could not be captured.
            String relativePath = args[i] + ".rpm";
            artifacts.add(() -> relativePath);
        }
        MetadataSink sink = (path, content) -> {
            Path target = outputDir.resolve(path);
            // Paths such as "repodata/repomd.xml" need their parent directories to exist before
            // the copy.
            Files.createDirectories(target.getParent());
            Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        };
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext();
        // System.getenv returns null for an unset variable, so a missing key or passphrase leaves
        // that context field null.
        context.setSigningPrivateKey(System.getenv("GPG_PRIVATE_KEY"));
        context.setSigningPublicKey(System.getenv("GPG_PUBLIC_KEY"));
        context.setSigningPassword(System.getenv("GPG_PASSPHRASE"));
        // The size is passed with the iterator because the writer receives no collection.
        new YumRepoMetadataWriter().write(artifacts.iterator(), artifacts.size(), sink, context, YumRepoExample::extract);
    }

    private static RpmMetadata extract(RpmArtifact artifact) throws Exception {
        Matcher matcher = PACKAGE_NAME.matcher(artifact.getRelativePath());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not in name-version-release.arch form: " + artifact.getRelativePath());
        }
        RpmMetadata metadata = new RpmMetadata();
        metadata.name = matcher.group(1);
        metadata.version = matcher.group(2);
        metadata.release = matcher.group(3);
        metadata.architecture = matcher.group(4);
        metadata.summary = metadata.name;
        metadata.artifactRelativePath = artifact.getRelativePath();
        // The digest is the SHA-1 hex of the path string's UTF-8 bytes, so it changes only when
        // the path changes.
        metadata.sha1Digest = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(artifact.getRelativePath().getBytes(StandardCharsets.UTF_8)));
        return metadata;
    }
}
