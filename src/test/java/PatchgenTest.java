/*
 * Tests the patchgen command-line tool end to end by starting it in a child JVM, with ORACLE_HOME
 * set in its environment and a temporary directory as its working directory. Each test calls
 * patchgen to get the exit status and the merged output, then checks the status, the message text
 * and the patchgen.s file written into that directory. sFile folds that file's white space so the
 * expected assembly can be written as one string.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs patchgen as a user does: a child JVM on target/classes, with the built ORACLE_HOME. */
class PatchgenTest {

    /**
     * Made absolute because the child runs in the temporary directory, where a relative path would
     * resolve somewhere else.
     */
    static final Path ORACLE_HOME = Path.of("target/oracle_home").toAbsolutePath();

    @TempDir
    Path dir;

    /**
     * Holds the child's exit status and its stdout and stderr together as one string.
     */
    record Run(int status, String output) {}

    Run patchgen(Path oracleHome, String... args) throws Exception {
        // Uses the java binary of the JVM running the tests, so the child runs on the same
        // runtime.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target/classes").toAbsolutePath().toString(), "patchgen"));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read drain both streams, so error text such as
        // UnsatisfiedLinkError shows up in the output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("ORACLE_HOME", oracleHome.toString());
        Process process = builder.start();
        // Reads all output before waitFor, so the child cannot block on a full pipe while the test
        // waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** The .s file with its white space folded, so that it reads on one line. */
    String sFile() throws Exception {
        return Files.readString(dir.resolve("patchgen.s")).replaceAll("\\s+", " ").trim();
    }

    @Test
    void commitWritesTheApplyAndRollbackLists() throws Exception {
        Run run = patchgen(ORACLE_HOME, "commit", "-pi", "101,202", "-rb", "303");
        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("Note: Successfully commited"), run.output());
        // Two ids given to -pi give apply_count 2, and one id given to -rb gives rollback_count 1.
        assertEquals(".data .globl apply_count apply_count: .long 2 .globl apply apply: .long 101 .long 202"
                + " .globl rollback_count rollback_count: .long 1 .globl rollback rollback: .long 303", sFile());
    }

    @Test
    void recoverWritesTheListsSwapped() throws Exception {
        Run run = patchgen(ORACLE_HOME, "recover", "-pi", "101", "-rb", "303,404");
        assertEquals(0, run.status(), run.output());
        assertTrue(run.output().contains("Note: Successfully rolled back"), run.output());
        // The -rb ids 303 and 404 land in the apply list and the -pi id 101 lands in rollback.
        assertEquals(".data .globl apply_count apply_count: .long 2 .globl apply apply: .long 303 .long 404"
                + " .globl rollback_count rollback_count: .long 1 .globl rollback rollback: .long 101", sFile());
    }

    @Test
    void eachArgumentErrorHasItsOwnStatusAndWritesNoFile() throws Exception {
        // Each row holds the expected status, a text the output must contain, and the arguments.
        Object[][] cases = {
            {40, "Error001", new String[] {}},
            {41, "Error002", new String[] {"commit", "-pi"}},
            {42, "Error003", new String[] {"commit", "-pi", "101,x2"}},
            {43, "Error004", new String[] {"recover", "-pi", "101", "-rb", "3o3"}},
            {44, "Error005", new String[] {"commit", "-pi", "", "-rb", ""}},
            {45, "Error007", new String[] {"apply", "-pi", "101"}},
        };
        for (Object[] c : cases) {
            Run run = patchgen(ORACLE_HOME, (String[]) c[2]);
            assertEquals(c[0], run.status(), run.output());
            assertTrue(run.output().contains((String) c[1]), run.output());
            // Every case shares the same directory, so this also shows that no earlier case left a
            // file behind.
            assertFalse(Files.exists(dir.resolve("patchgen.s")), "status " + c[0]);
        }
    }

    @Test
    void aMissingNativeLibraryExitsWith46() throws Exception {
        // Passes the bare temporary directory as ORACLE_HOME, so the native library cannot be
        // found.
        Run run = patchgen(dir, "commit", "-pi", "101");
        assertEquals(46, run.status(), run.output());
        assertTrue(run.output().contains("UnsatisfiedLinkError"), run.output());
        assertFalse(Files.exists(dir.resolve("patchgen.s")));
    }

    @Test
    void aNativeFailureBecomesTheExitStatus() throws Exception {
        // A directory at the output path makes the native write fail; its status 2 must come
        // through unchanged.
        Files.createDirectory(dir.resolve("patchgen.s"));
        Run run = patchgen(ORACLE_HOME, "commit", "-pi", "101");
        assertEquals(2, run.status(), run.output());
        assertTrue(run.output().contains("patchgen.s: Is a directory"), run.output());
        assertFalse(run.output().contains("Successfully"), run.output());
    }
}
