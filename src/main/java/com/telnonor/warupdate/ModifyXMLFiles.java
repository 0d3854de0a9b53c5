package com.telnonor.warupdate;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This is the class used for making the required modifications to Xml files
 * present in the extracted war. Modifications are made to the application-context.xml in the given {@code unzipDir}
 * with respect to the jdbcURL of the given dataSource name.
 *
 */
public class ModifyXMLFiles
{

    /**
     * {@code modifyApplicationContextXML} is used for changing the jdbc url of the given data
     * source as specified in the application-context.xml,
     *
     * @param unzipDir              Location of the extracted war file.
     * @param jdbcUrl               jdbc url to be updated
     * @param dataSourceName        data source to be used
     * @throws IOException when the file cannot be read or written, or holds no such data source
     */
    public void modifyApplicationContextXML(String unzipDir, String jdbcUrl, String dataSourceName) throws IOException
    {

        String applicationContextXmlPath =
                unzipDir + File.separator + "WEB-INF" + File.separator + "classes" + File.separator
                        + "application-context.xml";

        /*
        jdbcURL will be modified in application-context.xml
         */
        try
        {
            File inputFile = new File(applicationContextXmlPath);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Turning off external general and parameter entities stops the parser from resolving
            // entity references that point outside application-context.xml.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputFile);
            // Normalizing merges adjacent text nodes, so the child lists walked below hold no
            // split text nodes.
            doc.getDocumentElement().normalize();

        /*
        Loops until the node whose third attribute equals the dataSource name is found
         */
            NodeList beanschild = doc.getDocumentElement().getChildNodes();
            int nodeNumber = 0;

            // Ends at the first element child whose attribute at index 2 equals dataSourceName,
            // ignoring case. With no match, nodeNumber ends at getLength() and item() returns
            // null. The next getChildNodes call then throws, and the catch passes it on without
            // writing the file.
            while (nodeNumber < beanschild.getLength())
            {
                // Text and comment nodes between the beans are skipped.
                if (beanschild.item(nodeNumber).getNodeType() == Node.ELEMENT_NODE)
                {
                    if (beanschild.item(nodeNumber).getAttributes().item(2) != null)
                    {
                        if (beanschild.item(nodeNumber).getAttributes().item(2).getNodeValue()
                                .equalsIgnoreCase(dataSourceName))
                        {
                            break;
                        }
                    }
                }

                nodeNumber++;
            }

             /*
                jdbcURL will be searched in nodes available in dataSource and it will be updated
             */

            NodeList derbyProperties = beanschild.item(nodeNumber).getChildNodes();
            int propertyNumber = 0;

            while (propertyNumber < derbyProperties.getLength())
            {
                if (derbyProperties.item(propertyNumber).getNodeType() == Node.ELEMENT_NODE)
                {

                    // Attribute 0 is compared with "jdbcUrl" and attribute 1 gets the new value.
                    // Only the first matching property is changed.
                    if (derbyProperties.item(propertyNumber).getAttributes().item(0) != null
                            && derbyProperties.item(propertyNumber).getAttributes().item(0).getNodeValue()
                            .equalsIgnoreCase("jdbcUrl"))
                    {
                        derbyProperties.item(propertyNumber).getAttributes().item(1).setNodeValue(jdbcUrl);
                        break;
                    }
                }

                propertyNumber++;
            }

            // The file is rewritten only after both searches succeed, so any exception above
            // leaves it as it was.
            writeTheXml(applicationContextXmlPath, doc);
        }
        catch (Exception e)
        {
            // Every failure reaches the caller, which then knows that nothing was written.
            throw new IOException("Could not set the jdbcUrl of " + dataSourceName + " in " + applicationContextXmlPath, e);
        }

    }

    /**
     * Serializes the whole DOM back to the same path, replacing the file's previous contents.
     */
    private void writeTheXml(String applicationContextXmlPath, Document doc) throws TransformerException
    {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult fileResult = new StreamResult(applicationContextXmlPath);
        transformer.transform(source, fileResult);
    }
}
