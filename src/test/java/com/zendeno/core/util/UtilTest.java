package com.zendeno.core.util;

import com.zendeno.core.tree.TreeNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    record Node(String getText, List<Node> getChildren) implements TreeNode {
        Node(String text, Node... children) {
            this(text, List.of(children));
        }
    }

    @Test
    void treeTextIndentsThreeSpacesPerLevel() {
        TreeTextVisitor visitor = new TreeTextVisitor();
        visitor.visit(new Node("root", new Node("a", new Node("a1")), new Node("b")));
        assertEquals("root\n   a\n      a1\n   b\n", visitor.getOutput());
    }

    private static long mappingsOf(File file) throws Exception {
        return Files.readAllLines(Path.of("/proc/self/maps")).stream().filter(l -> l.endsWith(file.getPath())).count();
    }

    @Test
    @EnabledOnOs(OS.LINUX)
    void fileMappedTwiceAndClosedTwiceIsUnmappedOnce(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("data.bin"), new byte[8192]).toFile().getCanonicalFile();
        FileMapper.Mapping first = FileMapper.open(file, false);
        FileMapper.Mapping second = FileMapper.open(file, true);
        assertNotEquals(0, first.getAddress());
        assertNotEquals(first.getAddress(), second.getAddress());
        assertEquals(2, mappingsOf(file));

        first.close();
        assertEquals(0, first.getAddress());
        first.close();
        assertEquals(1, mappingsOf(file));
        assertNotEquals(0, second.getAddress());
        second.close();
        assertEquals(0, mappingsOf(file));
    }
}
