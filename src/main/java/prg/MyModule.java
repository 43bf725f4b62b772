/*
 * Teaches Jackson to write a DefaultMutableTreeNode tree as nested JSON objects and to read it
 * back, once this module is registered with an ObjectMapper. Writing stores allowsChildren, the
 * user object and, for nodes that have any, a children list, and recursion happens because each
 * child is again a DefaultMutableTreeNode. Reading binds the JSON into the nested POJO class
 * through its setters. toDefaultMutableTreeNode then rebuilds the nodes recursively, turning each
 * user-object map into a FileData.
 */
package prg;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Custom Jackson module that registers a serializer and a deserializer
 * for DefaultMutableTreeNode.
 */

public class MyModule extends SimpleModule {

    public MyModule() {
        // Register serializer and deserializer
        addSerializer(DefaultMutableTreeNode.class, new MyMutableTreeNodeSerializer());
        addDeserializer(DefaultMutableTreeNode.class, new MyMutableTreeNodeDeserializer());
    }

    private class MyMutableTreeNodeSerializer extends JsonSerializer<DefaultMutableTreeNode> {

        @Override
        public void serialize(DefaultMutableTreeNode node, JsonGenerator gen,
                          SerializerProvider serializers) throws IOException {

            gen.writeStartObject();
            gen.writeBooleanField("allowsChildren", node.getAllowsChildren());
            // Jackson writes the user object with whatever serializer fits its runtime class, and
            // readData expects that JSON to carry FileData's fields.
            gen.writeObjectField("userObject", node.getUserObject());
            if (node.getChildCount() > 0) {
                // The key is omitted for leaves, so on reading their children field stays null.
                gen.writeObjectField("children", Collections.list(node.children()));
            }
            gen.writeEndObject();
        }
    }

    private class MyMutableTreeNodeDeserializer extends JsonDeserializer<DefaultMutableTreeNode> {

        @Override
        public DefaultMutableTreeNode deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
            // readValueAs binds the whole subtree at once, nested children included, as POJO
            // objects, and only then converts it to real nodes.
            return parser.readValueAs(POJO.class).toDefaultMutableTreeNode();
        }

    
        private static class POJO {

            private boolean allowsChildren;
            private Object userObject;
            private List<POJO> children;

            public DefaultMutableTreeNode toDefaultMutableTreeNode() {
                // Jackson deserializes custom objects as LinkedHashMap<String, Object>;
                // the structure of FileData is known, so the map is read field by field.

                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) userObject;
                // node.add sets each rebuilt child's parent, so the returned root carries the full
                // tree structure.
                DefaultMutableTreeNode node = new DefaultMutableTreeNode();
                node.setAllowsChildren(allowsChildren);
                node.setUserObject(readData(map));

                if (children != null) {
                    for (POJO child : children) {
                        node.add(child.toDefaultMutableTreeNode());
                    }
                }
                return node;
            }

            public void setAllowsChildren(boolean allowsChildren) {
                this.allowsChildren = allowsChildren;
            }

            // The user object arrives as a LinkedHashMap<String, Object>
            public void setUserObject(Object userObject) {
                this.userObject = userObject;
            }

            public void setChildren(List<POJO> children) {
                this.children = children;
            }
                
            /**
             * The map must hold every key read here. A missing isFile, trigger or numeric key
             * fails on unboxing, with a NullPointerException, while a missing name or path becomes
             * "". The int casts need the numbers to have been read as Integer, which Jackson does
             * for values within int range.
             */
            private FileData readData(LinkedHashMap<String, Object> map) {
                boolean isFile = (boolean)map.get("isFile");
                // May be null
                String name = map.get("name") == null? "" : (String)map.get("name");
                
                String path = map.get("path") == null? "" : (String)map.get("path");

                int type = (int)map.get("type");   
                int time = (int)map.get("time");
                boolean trigger = (boolean)map.get("trigger");   
                int draw = (int)map.get("draw");
                ArrayList<Integer> rect = (ArrayList<Integer>)map.get("rect");
                int channel = (int)map.get("channel");
                int loop = (int)map.get("loop");
                int volume = (int)map.get("volume");   
                int reaction = (int)map.get("reaction");
                int category = (int)map.get("category");   
                int delay = (int)map.get("delay");
                int repeat = (int)map.get("repeat");

                // Create a FileData
                FileData data = new FileData(isFile, path);
                // Add data
                data.setName(name);
                data.setType(type); data.setTime(time); data.setTrigger(trigger);
                data.setDraw(draw);
                // rect must hold at least four elements, which are passed on in list order.
                data.setRect(rect.get(0),  rect.get(1), rect.get(2), rect.get(3));
                data.setChannel(channel);
                data.setLoop(loop);
                data.setVolume(volume);
                data.setReaction(reaction);
                data.setCategory(category);
                data.setDelay(delay);
                data.setRepeat(repeat);
                return data;
            }
        }
    }
}
