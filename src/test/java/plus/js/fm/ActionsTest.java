/*
 * Drives every file-manager action through MockMvc against real folders under target/fm-test,
 * rebuilt before each test. Helpers build a POST or GET with "action" plus name/value pairs, and
 * ok or fails check the JSON Response shape before each test inspects the disk. Download and
 * original tests also count this process's open descriptors under root, so unclosed streams fail
 * them. ReadOnlyTest reuses the folders, the property binding and the request helper.
 */
package plus.js.fm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import plus.js.uploader.lib.MessageException;

/**
 * Each action over HTTP against the real FMDiskFileSystem, on a folder "files" made afresh for
 * every test: files/a/{x.txt, y.txt, tall.png, b/}.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ActionsTest {
    /**
     * Absolute, because openFiles compares it as a prefix against the absolute targets that
     * /proc/self/fd links resolve to.
     */
    static final File root = new File("target/fm-test").getAbsoluteFile();
    static final File files = new File(root, "files");
    static final File cache = new File(root, "cache");

    @Autowired
    MockMvc mvc;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        // Binds the storage folders before the Spring context starts, so the application reads and
        // writes only under root.
        registry.add("storage.dirFiles", files::getPath);
        registry.add("storage.dirCache", cache::getPath);
    }

    @BeforeEach
    void makeFiles() throws IOException {
        // Deleting root also empties the cache, so the preview test can expect exactly one cached
        // file.
        FileUtils.deleteDirectory(root);
        new File(files, "a/b").mkdirs();
        cache.mkdirs();
        Files.writeString(new File(files, "a/x.txt").toPath(), "x");
        Files.writeString(new File(files, "a/y.txt").toPath(), "yy");
        // A 40×80 portrait image, which the preview tests scale.
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", new File(files, "a/tall.png"));
    }

    static MockHttpServletRequestBuilder request(MockHttpServletRequestBuilder request, String action, String... params) {
        request.param("action", action);
        // The params are read in name/value pairs, so "d","/files/a","n","new" sets d and n; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return request;
    }

    ResultActions call(MockHttpServletRequestBuilder request, String action, String... params) throws Exception {
        return mvc.perform(request(request, action, params));
    }

    ResultActions ok(String action, String... params) throws Exception {
        // An empty "$.message" is how a successful answer is recognised.
        return call(post("/"), action, params).andExpect(jsonPath("$.message").isEmpty());
    }

    ResultActions fails(int code, String action, String... params) throws Exception {
        // A failure must carry the expected code and no data at all.
        return call(post("/"), action, params).andExpect(jsonPath("$.message.code").value(code))
            .andExpect(jsonPath("$.data").isEmpty());
    }

    static boolean exists(String path) {
        return new File(files, path).exists();
    }

    /** Files under root that this process still holds open, as /proc/self/fd shows them on Linux. */
    static long openFiles() throws IOException {
        // Works only where /proc exists; elsewhere Files.list throws and the calling test fails.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(root.toPath());
                } catch (IOException e) {
                    // A descriptor that closes between listing and reading its link counts as not
                    // open.
                    return false;
                }
            }).count();
        }
    }

    BufferedImage preview(String file) throws Exception {
        // The preview is asked for a 10×10 box and must come back as PNG bytes, which ImageIO then
        // decodes.
        byte[] png = call(get("/"), "filePreview", "f", file, "width", "10", "height", "10")
            .andExpect(content().contentType("image/png")).andReturn().getResponse().getContentAsByteArray();
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    void dirList() throws Exception {
        // The tree comes as one flat list in parent-before-child order: files, then a, then b.
        ok("dirList").andExpect(jsonPath("$.data.length()").value(3))
            .andExpect(jsonPath("$.data[0].name").value("files")).andExpect(jsonPath("$.data[0].path").value(""))
            .andExpect(jsonPath("$.data[1].name").value("a")).andExpect(jsonPath("$.data[1].path").value("files"))
            .andExpect(jsonPath("$.data[1].filesCount").value(3)).andExpect(jsonPath("$.data[1].dirsCount").value(1))
            .andExpect(jsonPath("$.data[2].name").value("b")).andExpect(jsonPath("$.data[2].path").value("files/a"));
    }

    @Test
    void fileList() throws Exception {
        // A filter expression yields an array, and value(2) still matches a one-element array.
        ok("fileList", "d", "/files/a").andExpect(jsonPath("$.data.length()").value(3))
            .andExpect(jsonPath("$.data[?(@.name == 'y.txt')].size").value(2))
            .andExpect(jsonPath("$.data[?(@.name == 'y.txt')].dirPath").value("/files/a"));
    }

    @Test
    void dirCreate() throws Exception {
        ok("dirCreate", "d", "/files/a", "n", "new");
        assertThat(new File(files, "a/new")).isDirectory();
    }

    @Test
    void dirRename() throws Exception {
        ok("dirRename", "d", "/files/a/b", "n", "c");
        assertThat(exists("a/b")).isFalse();
        assertThat(new File(files, "a/c")).isDirectory();
    }

    @Test
    void dirMove() throws Exception {
        ok("dirMove", "d", "/files/a/b", "n", "/files");
        assertThat(exists("a/b")).isFalse();
        assertThat(new File(files, "b")).isDirectory();
    }

    @Test
    void dirCopy() throws Exception {
        // Copying a into its own child b must produce a single copy a/b/a with the source left in
        // place.
        ok("dirCopy", "d", "/files/a", "n", "/files/a/b");
        assertThat(new File(files, "a/b/a/y.txt")).hasContent("yy");
        assertThat(exists("a/y.txt")).isTrue();
    }

    @Test
    void dirDelete() throws Exception {
        ok("dirDelete", "d", "/files/a");
        assertThat(exists("a")).isFalse();
    }

    @Test
    void fileCopy() throws Exception {
        // Several files are passed in one fs parameter, joined with '|'.
        ok("fileCopy", "fs", "/files/a/x.txt|/files/a/y.txt", "n", "/files/a/b");
        assertThat(new File(files, "a/b/y.txt")).hasContent("yy");
        assertThat(exists("a/b/x.txt") && exists("a/x.txt")).isTrue();
    }

    @Test
    void fileMove() throws Exception {
        ok("fileMove", "fs", "/files/a/x.txt|/files/a/y.txt", "n", "/files/a/b");
        assertThat(new File(files, "a/b/y.txt")).hasContent("yy");
        assertThat(exists("a/b/x.txt")).isTrue();
        assertThat(exists("a/x.txt") || exists("a/y.txt")).isFalse();
    }

    @Test
    void fileRename() throws Exception {
        ok("fileRename", "f", "/files/a/x.txt", "n", "z.txt");
        assertThat(new File(files, "a/z.txt")).hasContent("x");
        assertThat(exists("a/x.txt")).isFalse();
    }

    @Test
    void fileDelete() throws Exception {
        ok("fileDelete", "fs", "/files/a/x.txt|/files/a/y.txt");
        assertThat(exists("a/x.txt") || exists("a/y.txt")).isFalse();
        assertThat(exists("a/tall.png")).isTrue();
    }

    @Test
    void dirDownload() throws Exception {
        // The image is removed so every entry can be read back as text.
        new File(files, "a/tall.png").delete();
        Files.writeString(new File(files, "a/b/z.txt").toPath(), "zzz");
        byte[] zip = call(get("/"), "dirDownload", "d", "/files/a").andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) entries.add(e.getName() + "=" + new String(in.readAllBytes()));
        }
        // Entry names are relative to the downloaded folder with a leading slash, and no separate
        // folder entries appear.
        assertThat(entries).containsExactlyInAnyOrder("/x.txt=x", "/y.txt=yy", "/b/z.txt=zzz");
        // Zero means every file stream opened for the archive was closed once the response was
        // written.
        assertThat(openFiles()).isZero();
    }

    @Test
    void fileOriginal() throws Exception {
        call(get("/"), "fileOriginal", "f", "/files/a/tall.png").andExpect(content().contentType("image/png"))
            .andExpect(content().bytes(Files.readAllBytes(new File(files, "a/tall.png").toPath())));
        assertThat(openFiles()).isZero();
    }

    @Test
    void filePreviewFitsPortraitToWidthAndKeepsItInTheCache() throws Exception {
        BufferedImage img = preview("/files/a/tall.png");
        // The scale is 10/40 = 0.25 from the shorter side, so 40×80 becomes 10×20 and overflows
        // the box in height.
        assertThat(new int[] { img.getWidth(), img.getHeight() }).containsExactly(10, 20);
        assertThat(cache.list()).hasSize(1);
    }

    @Test
    void filePreviewFitsLandscapeToHeight() throws Exception {
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", new File(files, "wide.png"));
        BufferedImage img = preview("/files/wide.png");
        // The same 0.25 scale now comes from the height, giving 20×10.
        assertThat(new int[] { img.getWidth(), img.getHeight() }).containsExactly(20, 10);
    }

    @Test
    void pathsWithDotsOrOutsideTheRootAreRefused() throws Exception {
        // The test expects 10004 for "..", for a dot-only name and for a slash in a new name, and
        // 10005 for a root other than files.
        fails(10004, "fileList", "d", "/files/a/../a");
        fails(10004, "dirCreate", "d", "/files/a", "n", "..");
        fails(10004, "fileRename", "f", "/files/a/x.txt", "n", "b/x.txt");
        fails(10005, "fileList", "d", "/other/a");
        // None of the refused calls may have moved or created anything.
        assertThat(exists("a/x.txt") && !exists("a/b/x.txt")).isTrue();
    }

    @Test
    void existingTargetsAndMissingFoldersAreReported() throws Exception {
        // The arg names the existing target, so the client can show which file blocks the rename.
        fails(15, "fileRename", "f", "/files/a/x.txt", "n", "y.txt").andExpect(jsonPath("$.message.arg").value("y.txt"));
        fails(10010, "dirCreate", "d", "/files/a", "n", "b");
        Files.writeString(new File(files, "a/b/x.txt").toPath(), "old");
        // A move onto an existing file must fail before anything is written: both copies keep
        // their contents.
        fails(10014, "fileMove", "fs", "/files/a/x.txt", "n", "/files/a/b");
        assertThat(new File(files, "a/b/x.txt")).hasContent("old");
        assertThat(new File(files, "a/x.txt")).hasContent("x");
        fails(11, "fileList", "d", "/files/missing");
    }

    @Test
    void fileOriginalRefusesWhatIsNoImage() {
        // Here the failure is not a JSON answer: the MessageException escapes the handler, and
        // MockMvc rethrows it wrapped, so its code 10006 is read from the cause.
        Throwable e = catchThrowable(() -> call(get("/"), "fileOriginal", "f", "/files/a/x.txt"));
        assertThat(e.getCause()).isInstanceOfSatisfying(MessageException.class, m -> assertThat(m.getFailMessage().code).isEqualTo(10006));
    }
}
