/**
 * A linked-list cell: a value and the next cell. The NodeList constructor argument is not used.
 */
public class Node {

   public Node() {
   }

   Node(NodeList list) {
   }

   Object value;
   Node next;
}
