/**
 * A linked-list cell: a value and the next cell. The ObjectQueue constructor argument is not used.
 */
public class Node {

   public Node() {
   }

   Node(ObjectQueue list) {
   }

   Object value;
   Node next;
}
