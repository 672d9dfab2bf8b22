/*
 * Builds the XML documents for the ECaccess queue pages from the eccmd connection and session
 * provided by the StateFulXML base. srvList fetches every queue and renders a radio table of
 * per-state request counts, with one details link per queue. srvDetails takes the "queue"
 * parameter and fetches that queue, then its batch queue elements. It renders queue info, counts,
 * a batch queue table and tips, plus a submit action for active queues only. When any fetch
 * throws, both return exceptionHandler's output instead of a page.
 */
package torvilix.server.ecbatch.xml.queues;

import torvilix.common.xml.Action;
import torvilix.common.xml.Button;
import torvilix.common.xml.Col;
import torvilix.common.xml.Content;
import torvilix.common.xml.Dat;
import torvilix.common.xml.Doc;
import torvilix.common.xml.Err;
import torvilix.common.xml.Grp;
import torvilix.common.xml.Pad;
import torvilix.common.xml.Param;
import torvilix.common.xml.Row;
import torvilix.common.xml.Tab;
import torvilix.common.xml.Tips;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;
import torvilix.ecbatch.eis.rmi.client.QueueResult;
import torvilix.server.util.StateFulXML;

import java.util.Hashtable;

public class QueuesEJB extends StateFulXML {

    private static final long serialVersionUID = 8687867189270215006L;

    /**
     * Constructor.
     */
    public QueuesEJB() {
    }
    
    /**
     * Detail ECaccess queue.
     */
    public XMLizable srvDetails(Hashtable<String, String> parameters) {
    
        // Only a missing parameter yields the error document; an empty string is passed to the
        // server as is.
        String queueName = parameters.get("queue");
        
        if (queueName == null) {
            return new Doc(new Content(new Err("ECaccess queue not found",
                                               "You must give a valid ECaccess queue value. The complete list of your queue values is provided thanks to the \"Browse queues\" interface.")));
        }
        
        QueueListElement queues[] = null;
        QueueResult queue = null;
        
        try {
            EccmdInterface eccmd = getEccmdConnection();
            // The queue result must be fetched first, because the batch queue list is requested
            // for that result.
            queue = eccmd.getQueueResult(getECSession(), queueName);
            queues = eccmd.getQueueListElements(getECSession(), queue);
        }
        catch (Exception e) {
            // Any failure from the connection or either fetch returns exceptionHandler's document,
            // so nothing below runs with a null queue.
            return exceptionHandler(e);
        }
        
        Content content = new Content();
        Doc doc = new Doc("ecaccess/Queues/Details", content);

        /* Header. */
        Grp grp = new Grp("ECaccess queue " + queueName + " (" + queue.getSystem() + ")", 
                          "Details of the ECaccess queue " + queueName + ".");
        content.addComponent(grp);
        /* Put queue info. */
        String host = queue.getHost();
        // A null host is displayed as "localhost"; the other values are shown as the server
        // returned them.
        grp.addComponents(new Dat[] {
                new Dat("Name", queue.getName()),
                new Dat("Host", host == null ? "localhost" : host),
                new Dat("Active", String.valueOf(queue.isActive())),
                new Dat("System", queue.getSystem()),
                new Dat("Comment", queue.getComment())});

        /* Put job status info. */
        grp = new Grp();
        content.addComponent(grp);
        grp.addComponents(new Dat[] {
                new Dat( "Total number of INIT requests", String.valueOf(queue.getInInit()) ),
                new Dat( "Total number of WAIT requests", String.valueOf(queue.getInWait()) ),
                new Dat( "Total number of EXEC requests", String.valueOf(queue.getInExec()) ),
                new Dat( "Total number of DONE requests", String.valueOf(queue.getInDone()) ),
                new Dat( "Total number of STOP requests", String.valueOf(queue.getInStop()) ),
                });
      
        /* Put header. */
        grp = new Grp("Available batch queues for " + queue.getName(), "Overview of all the available batch queues.");
        content.addComponent(grp);
        
        /* Queue array. */
        Tab tab = new Tab("queue", "radio");
        // Each row added below carries the batch queue name as its key and
        // "ecaccess/Queues/Details" as its action.
        grp.addComponent(tab);
        
        /* List header. */
        tab.addComponent(new Row("ECaccess queue", false, null, null, new Col[] {
                new Col("Name"),
                new Col("Comment")}));

        /* Fill values. */
        tab.addComponent(new Pad(queue.getSystem() + " batch queues"));
        String qName;
        // number ends equal to queues.length; it drives both the empty-list message and the total.
        int number = 0;
        for (int i = 0; i < queues.length; i++) {
            qName = queues[i].getName();
            number++;
            tab.addComponent( 
                    new Row(qName, 
                            false,
                            "Show details of batch queue " + qName, 
                            "ecaccess/Queues/Details", 
                            new Col[] {
                        new Col(queues[i].getName(), null, "right"),
                        new Col(queues[i].getComment(), null, "left")
                        }
                    )
                    );
        }
        if (number == 0) {
            // With an empty array the table holds only the header, the system pad, this message
            // and "Total: 0".
            tab.addComponent(new Pad("There are currently no batch queues available", true));
        }
        tab.addComponent(new Pad("Total: " + number));

        /* Tips. */
        doc.addTips(new Tips("Running scripts",
                             "To submit a job to this ECaccess queue, you can access the \"job form\" by clicking the \"Submit a job to this ECaccess queue\" button."));   
        // The system name is written into both the tip's title and its text.
        doc.addTips(new Tips(queue.getSystem() + " batch queues",
                             "When submitting a job, if you don't select the \"No directives\" option, then the " +
                             queue.getSystem() +
                             " batch queues have to be selected within your input script by providing the apropriate " +
                             queue.getSystem() +
                             " directives."));   
        
        /* Parameters .*/
        if (queue.isActive()) {
            // The queue parameter and submit button are added only for an active queue, so an
            // inactive queue's page offers no submit action.
            doc.addParam(new Param("queue", queueName));
            content.addComponent(new Action( new Button[] { new Button("Submit a job to this queue",
                                                   "submit",
                                                   "ecaccess/Jobs/Submit") }));
        }
        
        return doc;
    }

    /**
     * List all available queues.
     */
    public XMLizable srvList(Hashtable<String, String> parameters) {

        /* Performs a ECaccess queues list. */
        QueueResult[] queues = null;
        
        try {
            EccmdInterface eccmd = getEccmdConnection();
            // A single call returns every queue for the session together with its per-state
            // counts.
            queues =  eccmd.getQueueList(getECSession());
        }
        catch (Exception e) {
            return exceptionHandler(e);
        }
        
        Content content = new Content();
        Doc doc = new Doc("ecaccess/Queues/List", content);
        
        /* Tips. */
        doc.addTips(new Tips("Browsing ECaccess queues",
                "Click the \"Show details\" icon of an ECaccess queue to see its details and associated batch queues."));
        
        /* Put header. */
        Grp grp = new Grp("ECaccess queues list", "Overview of all the available ECaccess queues.");
        content.addComponent(grp);
        
        /* Queue array. */
        Tab tab = new Tab("queue", "radio");
        grp.addComponent(tab);
        
        /* List header. */
         tab.addComponent(new Row("ECaccess queue", true, null, "ecaccess/Queues/List", new Col[] {
                 new Col("INIT"),
                 new Col("WAIT"),
                 new Col("EXEC"),
                 new Col("DONE"),
                 new Col("STOP"),
                 new Col("Queue name", null, "left")}));

        /* Fill values. */
        tab.addComponent(new Pad("Queue list"));
        String name;
        int number = 0;       
        // Each row links to the details page with the queue name as its key, which srvDetails
        // reads as its "queue" parameter.
        for (int i = 0; i < queues.length; i++) {
            name = queues[i].getName();
            number++;
            Row row = new Row(name,
                              false,
                              "Show details of queue " + name, 
                              "ecaccess/Queues/Details",
                              new Col[] {new Col(String.valueOf(queues[i].getInInit())),
                                         new Col(String.valueOf(queues[i].getInWait())),
                                         new Col(String.valueOf(queues[i].getInExec())),
                                         new Col(String.valueOf(queues[i].getInDone())),
                                         new Col(String.valueOf(queues[i].getInStop())),
                                         new Col(name + " (" + queues[i].getSystem() + ")", null, "left")
                                        }
                             );
            row.setImg("index.gif");
            // The row's selected flag mirrors whether the queue is active, so several rows can be
            // marked at once.
            row.setSelected(queues[i].isActive());
            tab.addComponent(row);
        }
        if (number == 0) {
            tab.addComponent(new Pad("There are currently no queues available", true));
        }
        // The total counts every listed queue, active or not.
        tab.addComponent(new Pad("Total: " + number));

        return doc;
    }
}
