import $core$ipworkszip$50$1285.ZipArchiver;

/**
 * Zips a folder, lists the zip and extracts it: java Example [folder] [zip] [target folder]
 */
public class Example {
  public static void main(String[] args) throws Exception {
    String folder = args.length > 0 ? args[0] : "src";
    String zipName = args.length > 1 ? args[1] : "example.zip";
    String target = args.length > 2 ? args[2] : "example-out";

    ZipArchiver zip = new ZipArchiver(null, null);
    zip.setArchiveName(zipName);
    zip.addFiles(folder + "/*");
    zip.write();

    zip.load();
    for (int i = 0; i < zip.count; i++) {
      System.out.println(zip.getUncompressedSize(i) + "\t" + zip.getCompressedSize(i) + "\t" + zip.getName(i));
    }

    zip.setPrefix(target);
    zip.extractAll();
  }
}
