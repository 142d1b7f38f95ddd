package com.solmevex.kqgiscore.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VectorStyleTest {
    static VectorTileDataset withStyle(Path dir, String style, String resource) throws Exception {
        Files.writeString(dir.resolve("style.json"), style);
        Files.writeString(dir.resolve("resource.json"), resource);
        return MbtilesTest.mbtiles(dir, true, false).openVectorTileDataset("tiles");
    }

    @Test
    void appendedStylesAndTheirResourcesByName(@TempDir Path dir) throws Exception {
        VectorTileDataset vector = withStyle(dir,
                "{\"version\":8,\"metadata\":{\"appendstyle_night\":{\"layers\":[1]},\"other\":{}}}",
                "{\"appendstyle_night_sprite_json\":{\"a\":1},\"appendstyle_night_sprite_image\":\"png\",\"appendstyle_day_sprite_json\":{}}");

        assertEquals(List.of("night"), vector.getAppendStyleNames());
        assertEquals("{\"layers\":[1]}", vector.getStyleByStyleName("night"));
        assertNull(vector.getStyleByStyleName("day"));

        JsonObject resource = JsonParser.parseString(vector.getResourceByStyleName("night")).getAsJsonObject();
        assertEquals(List.of("sprite_json", "sprite_image"), List.copyOf(resource.keySet()));
        assertEquals(JsonParser.parseString("{\"a\":1}"), JsonParser.parseString(resource.get("sprite_json").getAsString()));
        assertEquals("png", resource.get("sprite_image").getAsString());
        assertEquals("", vector.getResourceByStyleName("day"));
    }

    @Test
    void styleThatIsNotJsonHasNoAppendedStyles(@TempDir Path dir) throws Exception {
        VectorTileDataset vector = withStyle(dir, "not json {", "{}");

        assertEquals(List.of(), vector.getAppendStyleNames());
        assertNull(vector.getStyleByStyleName("night"));
        assertEquals("", vector.getResourceByStyleName("night"));
    }
}
