/*
 * Loads a table of motions, each an integer id paired with a flow name, either from an XML file or
 * from a JSON object. It keeps two maps for lookup in both directions, alongside a JSON form
 * grouped by bucket name. Both constructors reject input that yields no ids.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public final class MotionData implements MotionFile {
  private Map<Integer,String> idToName = new HashMap<Integer,String>();
  private Map<String,Integer> nameToId = new HashMap<String,Integer>();
  private String path;
  private JsonObject motions;

  /**
   * SneakyThrows lets the IOException for a malformed or empty file escape although the
   * constructor does not declare it.
   */
  @SneakyThrows
  public MotionData(String path) {
    this.path = path;

    final Document document;
    try {
      SAXBuilder builder = new SAXBuilder();
      // Do not resolve external entities
      builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      document = builder.build(new File(path));
    } catch (JDOMException exception) {
      throw new IOException("Failed to parse XML",exception);
    }

    // Every child of BucketRoot is a bucket; each child of its callFlows element supplies a
    // callIndex id and a flow name.
    XPathExpression<Object> expression =
      XPathFactory.instance().compile("/Root/BucketRoot/*");

    motions = JsonObject.create();

    for (Element bucket : (List<Element>) (List) expression.evaluate(document)) {
      JsonObject group = JsonObject.newArray();

      for (Element call : bucket.getChild("callFlows").getChildren()) {
        int id = Integer.parseInt(call.getAttributeValue("callIndex"));
        String name = call.getAttributeValue("flow");

        group.add(JsonObject.create().put("id",id).put("name",name));

        // If an id or a name repeats, the later entry wins in the lookup maps, while the JSON
        // groups keep every entry.
        idToName.put(id,name);
        nameToId.put(name,id);
      }

      motions.put(bucket.getAttributeValue("name"),group);
    }

    if (idToName.size() <= 0) {
      throw new IOException("Empty motion file");
    }
  }

  /**
   * path stays null here, so getFileName returns null for data built from JSON.
   */
  public MotionData(JsonObject motions) throws IOException {
    this.motions = motions;

    // Only the group keyed All, matched without regard to case, fills the lookup maps; the other
    // groups stay in motions unchanged.
    for (Map.Entry<String,JsonObject> entry : motions.fields().entrySet()) {
      if (entry.getKey().equalsIgnoreCase("All")) {
        JsonObject list = entry.getValue();

        for (int i=0; i<list.elements().size(); i++) {
          JsonObject call = list.get(i);

          int id = call.get("id").asInt();
          String name = call.get("name").asString();

          idToName.put(id,name);
          nameToId.put(name,id);
        }
      }
    }

    if (idToName.size() <= 0) {
      throw new IOException("Empty motion data");
    }
  }

  /**
   * Both lookups return null for an unknown id or name.
   */
  @Override
  public final String nameFor(int motionId) {
    return idToName.get(motionId);
  }

  @Override
  public final Integer idFor(String motionName) {
    return nameToId.get(motionName);
  }

  @Override
  public final String getFileName() {
    return path;
  }

  @Override
  public final JsonObject getData() {
    return motions;
  }
}
