// Stand-in for the platform (absent here): the metadata of an old-style print template.
package kd.bos.metadata.form;

public class PrintMetadata {
}
