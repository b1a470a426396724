/*
 * Drives YumRepoMetadataWriter with synthetic artifacts and an in-memory sink, then inspects the
 * written bytes. Covered are the repomd.xml figures, the skipping of artifacts that fail
 * extraction, signing with a secret key, no signature when the key or password is missing, and
 * writing repomd.xml from the context log alone. Archives are gunzipped and parsed; signatures are
 * verified against the test public key resource.
 */
package org.jalrenor.metadata.yum.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.model.RpmWrittenMetadata;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class YumRepoMetadataWriterTest {
    static final String PASSPHRASE = "test-passphrase";

    /**
     * A TreeMap keeps the written paths sorted, so the key order in the repomd-only test is
     * stable.
     */
    private final Map<String, byte[]> written = new TreeMap<>();
    /**
     * The stream is read fully inside the sink call, so nothing depends on it staying open
     * afterwards.
     */
    private final MetadataSink sink = (path, content) -> written.put(path, content.readAllBytes());

    /**
     * Each name becomes "name.rpm". The extractor throws for any path starting with "bad", which
     * lets a test check how the writer handles a failing artifact.
     */
    private void write(RpmRepoMetadataWriterContext context, String... names) {
        List<RpmArtifact> artifacts = List.of(names).stream()
                .map(name -> (RpmArtifact) () -> name + ".rpm").collect(Collectors.toList());
        new YumRepoMetadataWriter().write(artifacts.iterator(), artifacts.size(), sink, context, artifact -> {
            if (artifact.getRelativePath().startsWith("bad")) {
                throw new IllegalStateException("unreadable " + artifact.getRelativePath());
            }
            RpmMetadata metadata = new RpmMetadata();
            metadata.name = artifact.getRelativePath().replace(".rpm", "");
            metadata.version = "1.0";
            metadata.release = "1";
            metadata.architecture = "noarch";
            // The digest is the SHA-1 hex of the path string, enough to give each package a
            // distinct value.
            metadata.sha1Digest = sha1(artifact.getRelativePath().getBytes(StandardCharsets.UTF_8));
            metadata.artifactRelativePath = artifact.getRelativePath();
            return metadata;
        });
    }

    @Test
    void writesIndexesAndRepomdWhoseFiguresMatchTheBytes() throws Exception {
        write(new RpmRepoMetadataWriterContext(), "alpha", "beta");

        // Four files are expected: repomd.xml and the primary, filelists and other archives, with
        // no signature files because the context has no keys.
        assertEquals(4, written.size());
        assertTrue(written.containsKey("repodata/repomd.xml"));
        NodeList data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(written.get("repodata/repomd.xml"))).getElementsByTagName("data");
        assertEquals(3, data.getLength());
        for (int i = 0; i < data.getLength(); i++) {
            Element entry = (Element) data.item(i);
            String href = ((Element) entry.getElementsByTagName("location").item(0)).getAttribute("href");
            byte[] archive = written.get(href);
            byte[] open = gunzip(archive);
            // The href embeds the SHA-1 of the gzipped bytes, for example
            // "repodata/<sha1>-primary.xml.gz", so the name changes whenever the content does.
            assertEquals("repodata/" + sha1(archive) + "-" + entry.getAttribute("type") + ".xml.gz", href);
            // checksum and size describe the compressed archive, while open-checksum and open-size
            // describe its gunzipped XML.
            assertEquals(sha1(archive), text(entry, "checksum"));
            assertEquals(archive.length + "", text(entry, "size"));
            assertEquals(sha1(open), text(entry, "open-checksum"));
            assertEquals(open.length + "", text(entry, "open-size"));
            assertTrue(Long.parseLong(text(entry, "timestamp")) > 0);
            String xml = new String(open, StandardCharsets.UTF_8);
            // Either form is accepted, since the package name may appear as a name attribute or as
            // a <name> element depending on the index.
            assertTrue(xml.contains("name=\"alpha\"") || xml.contains("<name>alpha</name>"), xml);
            // Every index must state the count of both packages in its packages attribute.
            assertTrue(xml.contains("packages=\"2\""), xml);
        }
    }

    @Test
    void skipsAFailingArtifactAndCountsOnlyTheWrittenPackages() throws Exception {
        // "bad-one" throws in the extractor. The writer must skip it and still write all three
        // indexes, counting only alpha and beta.
        write(new RpmRepoMetadataWriterContext(), "alpha", "bad-one", "beta");

        assertEquals(4, written.size());
        for (String index : new String[]{"primary", "filelists", "other"}) {
            String xml = index(index);
            assertTrue(xml.contains("packages=\"2\""), xml);
            assertTrue(xml.contains("beta") && !xml.contains("bad-one"), xml);
        }
    }

    @Test
    void signsRepomdWithThePrivateKeyAndPassword() throws Exception {
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext();
        context.setSigningPrivateKey(resource("/test-secret-key.asc"));
        context.setSigningPublicKey(resource("/test-public-key.asc"));
        context.setSigningPassword(PASSPHRASE);
        write(context, "alpha");

        // The public key must be written byte for byte as repomd.xml.key.
        assertEquals(resource("/test-public-key.asc"), new String(written.get("repodata/repomd.xml.key"), StandardCharsets.UTF_8));
        assertTrue(verifies(written.get("repodata/repomd.xml")));
        byte[] changed = written.get("repodata/repomd.xml").clone();
        // Flipping the low bit of one byte must make the same signature fail, so the signature
        // covers the exact repomd.xml bytes.
        changed[changed.length - 2] ^= 1;
        assertFalse(verifies(changed));
    }

    @Test
    void writesNoSignatureWithoutPasswordOrPrivateKey() {
        RpmRepoMetadataWriterContext noPassword = new RpmRepoMetadataWriterContext();
        noPassword.setSigningPrivateKey(resource("/test-secret-key.asc"));
        noPassword.setSigningPublicKey(resource("/test-public-key.asc"));
        write(noPassword, "alpha");
        // With both keys but no password, the writer must not sign: only the four unsigned files
        // appear.
        assertEquals(4, written.size());

        written.clear();
        RpmRepoMetadataWriterContext noPrivateKey = new RpmRepoMetadataWriterContext();
        noPrivateKey.setSigningPublicKey(resource("/test-public-key.asc"));
        noPrivateKey.setSigningPassword(PASSPHRASE);
        write(noPrivateKey, "alpha");
        // With a public key and password but no private key, neither repomd.xml.asc nor
        // repomd.xml.key may be written.
        assertEquals(4, written.size());
        assertFalse(written.containsKey("repodata/repomd.xml.asc") || written.containsKey("repodata/repomd.xml.key"));
    }

    @Test
    void writesRepomdAloneFromTheContextLog() throws Exception {
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext();
        // The logged entry's href, digest, size and timestamp must appear verbatim in repomd.xml,
        // as the assertions below check.
        RpmWrittenMetadata primary = new RpmWrittenMetadata("primary", "repodata/abc-primary.xml.gz", 1700000000L);
        primary.archivedDigest = "abc";
        primary.archivedSize = "42";
        context.addWrittenDataLog(primary);

        // The static method writes repomd.xml only from the context's log, without any artifacts.
        YumRepoMetadataWriter.writeRepoMetadataXml(context, sink);

        assertEquals(List.of("repodata/repomd.xml"), List.copyOf(written.keySet()));
        String repomd = new String(written.get("repodata/repomd.xml"), StandardCharsets.UTF_8);
        assertTrue(repomd.contains("<data type=\"primary\">"), repomd);
        assertTrue(repomd.contains("<location href=\"repodata/abc-primary.xml.gz\"/>"), repomd);
        assertTrue(repomd.contains(">abc</checksum>") && repomd.contains("<size>42</size>")
                && repomd.contains("<timestamp>1700000000</timestamp>"), repomd);
    }

    /**
     * Reads the first signature from the written repomd.xml.asc and checks it over the given
     * bytes, using the test public key.
     */
    private boolean verifies(byte[] content) throws Exception {
        PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(written.get("repodata/repomd.xml.asc")))).nextObject()).get(0);
        PGPPublicKeyRing publicKey = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
                resource("/test-public-key.asc").getBytes(StandardCharsets.UTF_8))), new BcKeyFingerprintCalculator());
        signature.init(new BcPGPContentVerifierBuilderProvider(), publicKey.getPublicKey());
        signature.update(content);
        return signature.verify();
    }

    private String index(String type) throws Exception {
        // Finds an index archive by its "-type.xml.gz" suffix; orElseThrow fails the test if it
        // was not written.
        String path = written.keySet().stream().filter(p -> p.endsWith("-" + type + ".xml.gz")).findFirst().orElseThrow();
        return new String(gunzip(written.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Takes the first element with that tag at any depth below the parent.
     */
    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }

    private static byte[] gunzip(byte[] archive) throws Exception {
        return new GZIPInputStream(new ByteArrayInputStream(archive)).readAllBytes();
    }

    /**
     * Wraps checked exceptions so the helper can be used inside lambdas and assertions.
     */
    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing resource makes getResourceAsStream return null; the resulting NullPointerException
     * is caught and rethrown as IllegalStateException.
     */
    static String resource(String name) {
        try {
            return new String(YumRepoMetadataWriterTest.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
