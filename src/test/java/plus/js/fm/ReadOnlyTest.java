/*
 * Sends every write action with storage.isReadOnly=true and checks that each answers code 28 while
 * every path and its length stays exactly as before.
 */
package plus.js.fm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "storage.isReadOnly=true")
@AutoConfigureMockMvc
class ReadOnlyTest {
    @Autowired
    MockMvc mvc;

    /**
     * Shares ActionsTest's folders, so both classes work under target/fm-test.
     */
    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        ActionsTest.storage(registry);
    }

    /**
     * A sorted snapshot of every path with its length; folder lengths are platform-specific but
     * are only compared on the same machine.
     */
    static List<String> tree() throws IOException {
        try (Stream<Path> paths = Files.walk(ActionsTest.files.toPath())) {
            return paths.map(p -> p + ":" + p.toFile().length()).sorted().toList();
        }
    }

    @Test
    void everyWriteAnswers28AndLeavesTheDiskAsItWas() throws Exception {
        // This class has no @BeforeEach, so a fresh ActionsTest instance builds the tree.
        new ActionsTest().makeFiles();
        List<String> before = tree();
        String[][] writes = { { "dirCreate", "d", "/files/a", "n", "new" }, { "dirRename", "d", "/files/a/b", "n", "c" },
            { "dirMove", "d", "/files/a/b", "n", "/files" }, { "dirCopy", "d", "/files/a/b", "n", "/files" },
            { "dirDelete", "d", "/files/a/b" }, { "fileCopy", "fs", "/files/a/x.txt", "n", "/files" },
            { "fileMove", "fs", "/files/a/x.txt", "n", "/files" }, { "fileRename", "f", "/files/a/x.txt", "n", "z.txt" },
            { "fileDelete", "fs", "/files/a/x.txt" } };
        for (String[] w : writes) {
            // copyOfRange drops the action name and leaves the name/value pairs that request
            // expects.
            mvc.perform(ActionsTest.request(post("/"), w[0], Arrays.copyOfRange(w, 1, w.length))).andExpect(jsonPath("$.message.code").value(28));
        }
        assertThat(tree()).isEqualTo(before);
    }
}
