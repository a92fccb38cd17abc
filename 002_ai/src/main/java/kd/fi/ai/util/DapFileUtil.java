/*
 * Backs up voucher templates of entity ai_vchtemplate to a zip file and restores them from one.
 * Export loads each template and writes its XML into a staging folder exportPath/vouchertemplate.
 * It then zips that folder into exportPath/<first id>.zip and deletes the folder, reporting back
 * through a string map under the keys warning, error, success and fileName. Import reads a zip
 * from the temp-file cache or from any stream and parses each .xml entry into a template. Each
 * template is copied into a fresh object, renamed if its number clashes, given recomputed
 * description fields from its fxml content and saved under the given organization. The
 * organization id is also kept in a per-thread slot that getOrgId exposes to code running on the
 * same thread.
 */
package kd.fi.ai.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.convert.VchTemplateConvertHelper;
import kd.fi.ai.dap.DapCache;

import org.apache.commons.io.FilenameUtils;

public class DapFileUtil {
   private static Log log = LogFactory.getLog(DapFileUtil.class);
   /**
    * Per-thread organization id; inportVchZipfile sets it before parsing and nothing here clears
    * it, so it stays set on that thread after the import returns.
    */
   private static ThreadLocal<Long> orgId = new ThreadLocal();

   public static Long getOrgId() {
      return orgId.get();
   }

   public static void setOrgId(Long orgID) {
      orgId.set(orgID);
   }

   /**
    * Writes every template first and only zips when no template reported a problem. For example,
    * ids {101, 102} with numbers T01 and T02 produce exportPath/101.zip holding
    * vouchertemplate/T01.xml and vouchertemplate/T02.xml. An empty id array fails at
    * templateIds[0].
    */
   public static Map<String, String> exportTemplate(String exportPath, long[] templateIds) {
      Map<String, String> exportResult = new HashMap();
      long[] ids = templateIds;
      int count = templateIds.length;

      for(int index = 0; index < count; ++index) {
         long templateId = ids[index];
         exportTemplateFile(exportPath, templateId, exportResult);
      }

      // A warning is checked before an error, so when both occur only the map is returned and no
      // zip is built.
      if (exportResult.get("warning") != null) {
         return exportResult;
      } else if (exportResult.get("error") != null) {
         return exportResult;
      } else {
         // Same staging folder that getFullPath writes into; it is zipped as a whole, so files
         // left there by an earlier run would be included too.
         String zipPath = exportPath + File.separator + "vouchertemplate";
         File zipFilePath = new File(FilenameUtils.getFullPath(zipPath), FilenameUtils.getName(zipPath));
         String[] files = new String[1];
         if (zipFilePath.exists()) {
            files[0] = zipPath;
         }

         // The archive is named after the first requested id only, whatever the number of
         // templates.
         String localPath = exportPath + File.separator + templateIds[0] + ".zip";
         File zipFile = new File(FilenameUtils.getFullPath(localPath), FilenameUtils.getName(localPath));

         try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            Throwable error = null;

            try {
               zipFile(files, out);
            } catch (Throwable ex) {
               error = ex;
               throw ex;
            } finally {
               if (out != null) {
                  if (error != null) {
                     try {
                        out.close();
                     } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                     }
                  } else {
                     out.close();
                  }
               }

            }
         } catch (IOException e) {
            throw new RuntimeException(e);
         }

         // fileName is set only when the archive really exists on disk; callers can read it to
         // find the output.
         if (zipFile.exists()) {
            exportResult.put("fileName", zipFile.getPath());
         }

         // Removes the staging folder and its XML files once they are in the archive; deleteKd
         // throws if any of them cannot be deleted.
         deleteFile(zipPath);
         exportResult.put("success", ResManager.loadKDString("备份成功", "DapFileUtil_0", "fi-ai-common"));
         return exportResult;
      }
   }

   /**
    * Loads one template, turns it into XML and stores it as <number>.xml. Problems are reported
    * through checkInMsg instead of being thrown, and a later template overwrites an earlier
    * message under the same key.
    */
   public static void exportTemplateFile(String exportPath, long templateId, Map<String, String> checkInMsg) {
      DynamicObject vchTpl = BusinessDataServiceHelper.loadSingle(templateId, "ai_vchtemplate");
      String name = vchTpl.getString("number");
      // The number becomes the file name, so a slash would turn it into a sub-path; such templates
      // are skipped with a warning.
      if (name.contains("/")) {
         checkInMsg.put("warning", ResManager.loadKDString("选中的模板编码中含有“/”，请修改后引出。", "DapFileUtil_8", "fi-ai-common"));
      } else {
         String xml = VchTemplateConvertHelper.convertToXML("ai_vchtemplate", vchTpl);
         saveTplFile(exportPath, vchTpl.getString("number") + ".xml", xml, checkInMsg);
      }
   }

   /**
    * Returns the written path, or "" after an IOException, in which case an "error" entry is put
    * into checkInMsg. Failures to delete or create the file throw RuntimeException and are not
    * turned into map entries.
    */
   private static String saveTplFile(String exportPath, String fileName, String fileContext, Map<String, String> checkInMsg) {
      try {
         String fullPath = getFullPath(exportPath, fileName);
         // split takes the file name as a regular expression, so its "." matches any character.
         // For /tmp/x/vouchertemplate/T01.xml with T01.xml, piece 0 is /tmp/x/vouchertemplate/,
         // the folder that is then created.
         String[] abovePath = fullPath.split(fileName);
         File fileAbovePath = new File(FilenameUtils.getFullPath(abovePath[0]), FilenameUtils.getName(abovePath[0]));
         if (!fileAbovePath.exists()) {
            fileAbovePath.mkdirs();
         }

         File file = new File(FilenameUtils.getFullPath(fullPath), FilenameUtils.getName(fullPath));
         // An existing file from an earlier export is replaced; it must be deletable, otherwise
         // the export stops with an exception.
         if (file.exists() && !file.delete()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("保存文件出错，原文件%s无法删除。", "DapFileUtil_1", "fi-ai-common"), fullPath));
         }

         if (!file.createNewFile()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("创建文件出错，文件%s不合法。", "DapFileUtil_2", "fi-ai-common"), fullPath));
         }

         // Written as UTF-8, which inportVchZipfile relies on when it decodes the entries.
         OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
         Throwable error = null;

         try {
            writer.write(fileContext);
         } catch (Throwable ex) {
            error = ex;
            throw ex;
         } finally {
            if (writer != null) {
               if (error != null) {
                  try {
                     writer.close();
                  } catch (Throwable closeEx) {
                     error.addSuppressed(closeEx);
                  }
               } else {
                  writer.close();
               }
            }

         }

         return fullPath;
      } catch (IOException e) {
         log.error(e);
         checkInMsg.put("error", String.format(ResManager.loadKDString("生成文件：%1$s出错:%2$s", "DapFileUtil_5", "fi-ai-common"), fileName, e.getMessage()));
         return "";
      }
   }

   /**
    * Always joins with "/" and the fixed folder vouchertemplate; exportTemplate derives the zip
    * source from the same folder name.
    */
   private static String getFullPath(String exportPath, String filename) {
      return String.format("%s/vouchertemplate/%s", exportPath, filename);
   }

   /**
    * Recursively writes files into the zip. Entry names start at the first "vouchertemplate" in
    * the absolute path, for example /tmp/x/vouchertemplate/T01.xml is stored as
    * "vouchertemplate/T01.xml". Any exception is logged and rethrown, so a partially written zip is
    * reported to the caller.
    */
   private static void zipFile(String[] files, ZipOutputStream out) {
      try {
         String[] fileNames = files;
         int fileCount = files.length;
         int fileIndex = 0;

         while(true) {
            if (fileIndex >= fileCount) {
               return;
            }

            String fileName = fileNames[fileIndex];
            File file = new File(FilenameUtils.getFullPath(fileName), FilenameUtils.getName(fileName));
            String path = file.getAbsolutePath();
            // Directories are expanded to the absolute paths of their children and zipped by a
            // recursive call on the same stream.
            if (file.isDirectory()) {
               File[] listFiles = file.listFiles();
               String[] tempFiles = new String[listFiles.length];
               int i = 0;
               File[] childFiles = listFiles;
               int childCount = listFiles.length;
               int childIndex = 0;

               while(childIndex < childCount) {
                  File tempFile = childFiles[childIndex];
                  tempFiles[i++] = tempFile.getAbsolutePath();
                  ++childIndex;
               }

               zipFile(tempFiles, out);
            } else {
               int t = -1;
               if (path.contains("vouchertemplate")) {
                  t = path.indexOf("vouchertemplate");
               }

               // This returns rather than continuing, so when a path lacks the folder name, the
               // remaining files of the same array are not zipped either.
               if (t == -1) {
                  return;
               }

               // entry names are kept relative to the "vouchertemplate" folder
               path = path.substring(t, path.length());
               BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
               Throwable error = null;

               try {
                  ZipEntry entry = new ZipEntry(path);
                  // 8 is ZipEntry.DEFLATED, so the entry is compressed and no size or CRC has to
                  // be set before writing.
                  entry.setMethod(8);
                  out.putNextEntry(entry);
                  int n = 0;
                  byte[] buf = new byte[1024];

                  // Copies the file in 1 KB chunks; n is the number of bytes actually read, so
                  // only that many are written.
                  while((n = in.read(buf)) != -1) {
                     out.write(buf, 0, n);
                  }

                  out.closeEntry();
               } catch (Throwable ex) {
                  error = ex;
                  throw ex;
               } finally {
                  if (in != null) {
                     if (error != null) {
                        try {
                           in.close();
                        } catch (Throwable closeEx) {
                           error.addSuppressed(closeEx);
                        }
                     } else {
                        in.close();
                     }
                  }

               }
            }

            ++fileIndex;
         }
      } catch (Exception e) {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Deletes a file or a whole directory tree depth first. Sub-directories are emptied
    * recursively, then the directory itself is removed. The first failed delete throws and leaves
    * the rest of the tree in place. A path that does not exist is not a directory and its delete
    * fails, so it throws too.
    */
   public static void deleteKd(File file) {
      if (!file.isDirectory()) {
         if (!file.delete()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除。", "DapFileUtil_6", "fi-ai-common"), file.getAbsolutePath()));
         }
      } else if (file.isDirectory()) {
         File[] fileList = file.listFiles();

         int i;
         for(i = 0; i < fileList.length; ++i) {
            File delfile = fileList[i];
            if (!delfile.isDirectory()) {
               if (!delfile.delete()) {
                  throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除。", "DapFileUtil_6", "fi-ai-common"), delfile.getAbsolutePath()));
               }
            } else if (delfile.isDirectory()) {
               deleteKd(fileList[i]);
            }
         }

         // The directory can only be deleted after all of its children have been, which the loop
         // above ensures.
         if (!file.delete()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除。", "DapFileUtil_6", "fi-ai-common"), file.getAbsolutePath()));
         }
      }

   }

   /**
    * Splits the path into folder and name with FilenameUtils before building the File, then
    * deletes it recursively.
    */
   public static void deleteFile(String deletePath) {
      File file = new File(FilenameUtils.getFullPath(deletePath), FilenameUtils.getName(deletePath));
      deleteKd(file);
   }

   /**
    * Delegates with isUpdate set to false.
    */
   public static Map<String, String> uploadRule(String fileUrl, Long orgID) {
      return uploadRule(fileUrl, orgID, false);
   }

   /**
    * The URL must carry a query string with configKey and id, which identify the uploaded zip in
    * the temp-file cache. A malformed URL puts its message under ERROR and returns without
    * importing; a missing cache entry returns the map unchanged, without SUCCESS.
    */
   public static Map<String, String> uploadRule(String fileUrl, Long orgID, boolean isUpdate) {
      Map<String, String> result = new HashMap();
      TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
      TempFileCacheDownloadable.Content zipContent = null;

      try {
         // Each parameter is split on "=", so every one must contain "=". Values are used as they
         // appear, without URL decoding.
         String[] queryParams = (new URL(fileUrl)).getQuery().split("&");
         Map<String, String> downloadFileParams = new HashMap(queryParams.length);
         String[] params = queryParams;
         int paramCount = queryParams.length;

         for(int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
            String queryParam = params[paramIndex];
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
         }

         zipContent = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
      } catch (MalformedURLException exp) {
         log.error(exp);
         result.put("ERROR", exp.getMessage());
      }

      if (zipContent == null) {
         return result;
      } else {
         InputStream inputStream = zipContent.getInputStream();
         return inportVchZipfile(orgID, result, inputStream);
      }
   }

   /**
    * Imports every .xml entry of the zip as a new voucher template of organization orgID.
    * Templates saved before a failing entry stay saved. SUCCESS is added even after an exception
    * has been recorded under ERROR, so callers must look for ERROR first. The stream is closed
    * here.
    */
   public static Map<String, String> inportVchZipfile(Long orgID, Map<String, String> result, InputStream inputStream) {
      String jsonFileSuffix = ".xml";
      // Per-entry size limit in bytes, 5 MiB (5 * 1024 * 1024); the buffer below is allocated at
      // this size for each entry.
      int limitsiz = 5242880;
      // Set before any entry is parsed, so code on this thread can read the organization through
      // getOrgId during the import.
      orgId.set(orgID);

      try {
         InputStream inStream = inputStream;
         Throwable error = null;

         try {
            ZipInputStream zipIn = new ZipInputStream(inStream);
            Throwable zipError = null;

            try {
               ZipEntry zipEntry = null;

               while((zipEntry = zipIn.getNextEntry()) != null) {
                  if (!zipEntry.isDirectory()) {
                     String metaName = zipEntry.getName();
                     int readLength = 0;
                     int len = 0;
                     // Only entries ending in .xml are read; other files in the archive are
                     // skipped without a message.
                     if (metaName.endsWith(jsonFileSuffix)) {
                        byte[] buf = new byte[limitsiz];
                        // Reads one byte at a time until the entry ends. An entry of exactly
                        // 5242880 bytes fits, while a 5242881st byte raises an IOException that
                        // aborts the whole import.
                        while((readLength = zipIn.read()) != -1) {
                           if (len >= limitsiz) {
                              throw new IOException(String.format("%s exceeds %d bytes", metaName, limitsiz));
                           }

                           buf[len] = (byte)readLength;
                           ++len;
                        }

                        // The bytes are decoded as UTF-8, matching how saveTplFile writes the
                        // files.
                        String content = new String(buf, 0, len, "UTF-8");
                        // A null result means the XML gave no template, and the entry is skipped.
                        DynamicObject template = (DynamicObject)VchTemplateConvertHelper.formatXML("ai_vchtemplate", content);
                        if (template != null) {
                           DataEntityPropertyCollection properties = template.getDynamicObjectType().getProperties();
                           // A fresh object of the same type has no primary key set. Because the
                           // key property is skipped below, the saved template is always a new
                           // record rather than an overwrite of the exported one.
                           DynamicObject newTemp = createDynamicObject(template);
                           Iterator propIterator = properties.iterator();

                           while(propIterator.hasNext()) {
                              IDataEntityProperty prop = (IDataEntityProperty)propIterator.next();
                              // Localized properties are skipped here; multilingual values are
                              // copied through their MuliLangTextProp instead.
                              if (template.getDynamicObjectType().getPrimaryKey().equals(prop) || prop instanceof DynamicLocaleProperty) {
                                 continue;
                              }

                              // Only the English, simplified Chinese and traditional Chinese
                              // values are carried into the new locale string; other locales are
                              // dropped.
                              if (prop instanceof MuliLangTextProp) {
                                 ILocaleString value = (ILocaleString)template.get(prop);
                                 LocaleString newLoc = TypesContainer.createInstance(LocaleString.class);
                                 newLoc.setLocaleValue_en(value.getLocaleValue_en());
                                 newLoc.setLocaleValue_zh_CN(value.getLocaleValue_zh_CN());
                                 newLoc.setLocaleValue_zh_TW(value.getLocaleValue_zh_TW());
                                 newTemp.set(prop, newLoc);
                              } else if (prop instanceof MulBasedataProp) {
                                 DynamicObjectCollection m = (DynamicObjectCollection)template.get(prop);
                                 Iterator rowIterator = m.iterator();

                                 // clear the row key and re-assign the base data so the rows are saved as new ones
                                 while(rowIterator.hasNext()) {
                                    DynamicObject d = (DynamicObject)rowIterator.next();
                                    d.set("pkid", (Object)null);
                                    Object baseid = d.get("fbasedataid_id");
                                    d.set("fbasedataid_id", (Object)null);
                                    d.set("fbasedataid_id", baseid);
                                    Object basedata = d.get("fbasedataid");
                                    d.set("fbasedataid", (Object)null);
                                    d.set("fbasedataid", basedata);
                                 }

                                 newTemp.set(prop, m);
                              } else {
                                 newTemp.set(prop, template.get(prop));
                              }
                           }

                           // The control strategy from the exported template is not kept; it is
                           // reset to an empty string.
                           newTemp.set("ctrlstrategy", "");
                           String billno = newTemp.getString("number");
                           // On a clash the number gets a "#" suffix, and createNewBillNo keeps
                           // adding more until it is free. If T01 and T01# exist, the template is
                           // saved as T01##.
                           if (QueryServiceHelper.exists("ai_vchtemplate", new QFilter[]{new QFilter("number", "=", billno)})) {
                              newTemp.set("number", billno + "#");
                              createNewBillNo(newTemp);
                           }

                           // Runs after renaming, so the descriptions are computed from the fxml
                           // that createNewBillNo may have rewritten.
                           setOtherFields(newTemp);
                           // A new bos_org object carrying only the id serves as the reference for
                           // both the creating and the owning organization.
                           DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                           org.set("id", orgID);
                           newTemp.set("createorg", org);
                           newTemp.set("org", org);
                           OperationServiceHelper.executeOperate("save", "ai_vchtemplate", new DynamicObject[]{newTemp}, OperateOption.create());
                        }
                     }
                  }
               }
            } catch (Throwable ex) {
               zipError = ex;
               throw ex;
            } finally {
               if (zipIn != null) {
                  if (zipError != null) {
                     try {
                        zipIn.close();
                     } catch (Throwable closeEx) {
                        zipError.addSuppressed(closeEx);
                     }
                  } else {
                     zipIn.close();
                  }
               }

            }
         } catch (Throwable ex) {
            error = ex;
            throw ex;
         } finally {
            if (inStream != null) {
               if (error != null) {
                  try {
                     inStream.close();
                  } catch (Throwable closeEx) {
                     error.addSuppressed(closeEx);
                  }
               } else {
                  inStream.close();
               }
            }

         }
      } catch (Exception e) {
         log.error(e);
         result.put("ERROR", ThrowableHelper.toString(e));
      }

      // Added unconditionally, including after a caught exception.
      result.put("SUCCESS", ResManager.loadKDString("恢复成功！", "DapFileUtil_7", "fi-ai-common"));
      return result;
   }

   /**
    * Builds an empty object of the template's own dynamic type, so every property read from the
    * template can be set on it.
    */
   private static DynamicObject createDynamicObject(DynamicObject template) {
      ORM orm = ORM.create();
      return orm.newDynamicObject(template.getDynamicObjectType());
   }

   /**
    * Appends "#" until no ai_vchtemplate has the number, with one exists query per attempt. Only
    * once it is free is the bill number written into the template body, so fxml and the number
    * field agree.
    */
   private static void createNewBillNo(DynamicObject newTemp) {
      String billno = newTemp.getString("number");
      if (QueryServiceHelper.exists("ai_vchtemplate", new QFilter[]{new QFilter("number", "=", billno)})) {
         newTemp.set("number", billno + "#");
         createNewBillNo(newTemp);
      } else {
         // The body is loaded through DapCache with the new object's id, given the new number and
         // serialized again; the "json" entry of the result replaces fxml.
         String toJson = newTemp.getString("fxml");
         VCHTemplate vchTemplate = DapCache.getTemplate(newTemp.getLong("id"), toJson);
         vchTemplate.setBillNo(billno);
         Map<String, String> jsonDatas = vchTemplate.serializeToString();
         newTemp.set("fxml", jsonDatas.get("json"));
      }

   }

   /**
    * Fills fvchtypedesc, facctorgid, fvoucherdatedesc and fbizdatedesc from the deserialized
    * template body. Nothing changes when fxml is blank or the source entity metadata cannot be
    * found.
    */
   private static void setOtherFields(DynamicObject newTemp) {
      String toJson = newTemp.getString("fxml");
      if (StringUtils.isNotBlank(toJson)) {
         ILocaleValue<String> langJsons = (ILocaleValue)newTemp.get("fxmllang");
         VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
         MainEntityType srcMainET = null;
         // A source of ai_eventclass means the template is driven by an event class, whose entity
         // type is looked up by eventclass_id; otherwise fsourcebill_id names the source entity
         // directly.
         boolean isEvent = "ai_eventclass".equals(newTemp.getString("fsourcebill_id"));

         try {
            if (isEvent) {
               srcMainET = AiEventMetaUtil.getEntityType(newTemp.getLong("eventclass_id"));
            } else {
               String fsourcebill = newTemp.getString("fsourcebill_id");
               srcMainET = EntityMetadataCache.getDataEntityType(fsourcebill);
            }
         } catch (Exception e) {
            log.error("获取实体元数据出错", e);
         }

         if (null != srcMainET) {
            String vchTypeDesc = getVchGrpDescFromDeserializeVchTemp(vchTemplate);
            newTemp.set("fvchtypedesc", vchTypeDesc);
            // Only fields of these three organization-type base data entities are offered as
            // candidates for the accounting organization.
            Set<String> entityIds = new HashSet(3);
            entityIds.add("bos_org");
            entityIds.add("bos_adminorg");
            entityIds.add("bos_costcenter");
            List<ComboItem> orgItems = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
            String bizOrgField = "";
            Iterator itemIterator = orgItems.iterator();

            // The accounting-organization setting is compared without case to each item value.
            // There is no break, so the caption of the last match wins, and the field is blank
            // when nothing matches.
            while(itemIterator.hasNext()) {
               ComboItem c = (ComboItem)itemIterator.next();
               if (vchTemplate.getAcctOrgSet().equalsIgnoreCase(c.getValue())) {
                  bizOrgField = c.getCaption().toString();
               }
            }

            newTemp.set("facctorgid", bizOrgField);
            String fvoucherdatedesc = "";
            // The structured date setting takes precedence; only without it is the plain field key
            // turned into a caption. With neither, the description is "".
            VchExpireDate vchDateSetBox = vchTemplate.getVchDateSet2();
            if (vchDateSetBox != null) {
               fvoucherdatedesc = vchDateSetBox.getDescriptionString();
            } else if (vchTemplate.getVchDateSet() != null) {
               fvoucherdatedesc = getFieldName(srcMainET, vchTemplate.getVchDateSet());
            }

            newTemp.set("fvoucherdatedesc", fvoucherdatedesc);
            String fbizdatedesc = "";
            // Same precedence as the voucher date: structured setting first, then field caption,
            // else "".
            VchExpireDate bizDateSetBox = vchTemplate.getBizDateSet2();
            if (bizDateSetBox != null) {
               fbizdatedesc = bizDateSetBox.getDescriptionString();
            } else if (vchTemplate.getBizDateSet() != null) {
               fbizdatedesc = getFieldName(srcMainET, vchTemplate.getBizDateSet());
            }

            newTemp.set("fbizdatedesc", fbizdatedesc);
         }
      }

   }

   /**
    * Finds the first property of entity whose name equals fieldKey without regard to case and
    * returns its caption. If none is found, the result is "" except for the pseudo keys newdate
    * and lastdate, which map to their VchExpireDate aliases.
    */
   private static String getFieldName(MainEntityType entity, String fieldKey) {
      String fieldName = "";
      Iterator propIterator = entity.getProperties().iterator();

      while(propIterator.hasNext()) {
         IDataEntityProperty prop = (IDataEntityProperty)propIterator.next();
         if (fieldKey.equalsIgnoreCase(prop.getName())) {
            fieldName = buildPropCaption(prop);
            break;
         }
      }

      // The aliases are used only when no real property matched, so an entity field named newdate
      // or lastdate keeps its own caption.
      if ("newdate".equalsIgnoreCase(fieldKey) && "".equals(fieldName)) {
         return VchExpireDate.newDateAlias();
      } else {
         return "lastdate".equalsIgnoreCase(fieldKey) && "".equals(fieldName) ? VchExpireDate.lastDateAlias() : fieldName;
      }
   }

   /**
    * Returns "<parent display name>.<property display name>". When the parent has no display name,
    * a localized default label is used; when the property has none, its selector from
    * getFieldSelector is used.
    */
   private static String buildPropCaption(IDataEntityProperty prop) {
      EntityType parentType = (EntityType)prop.getParent();
      String parentName = ResManager.loadKDString("单据体", "VchTemplateConfigsListPlugin_17", "fi-ai-formplugin");
      if (parentType.getDisplayName() != null) {
         parentName = parentType.getDisplayName().toString();
      }

      String propName;
      if (prop.getDisplayName() != null) {
         propName = prop.getDisplayName().toString();
      } else {
         propName = getFieldSelector(prop);
      }

      return String.format("%s.%s", parentName, propName);
   }

   /**
    * Returns the bare property name, except when the property sits exactly three levels below a
    * root (three ancestors, the third with no parent). Then the grandparent and parent names are
    * prefixed: rate under subentry under entryentity gives entryentity.subentry.rate.
    */
   private static String getFieldSelector(IDataEntityProperty rateProp) {
      String selector = rateProp.getName();
      if (rateProp.getParent() != null && rateProp.getParent().getParent() != null && rateProp.getParent().getParent().getParent() != null && rateProp.getParent().getParent().getParent().getParent() == null) {
         selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "." + selector;
      }

      return selector;
   }

   /**
    * Joins the group names of all voucher types with "/". For groups Receipt and Payment the
    * result is Receipt/Payment; with no types it is "".
    */
   private static String getVchGrpDescFromDeserializeVchTemp(VCHTemplate vchTemplate) {
      StringBuilder grpDesc = new StringBuilder();

      try {
         Iterator typeIterator = vchTemplate.getVchTypesSet().getItems().iterator();

         while(typeIterator.hasNext()) {
            VchTplVoucherType vchTempGrp = (VchTplVoucherType)typeIterator.next();
            grpDesc.append(vchTempGrp.getVchGrpName().getLocaleValue()).append('/');
         }

         // Removes the trailing "/" added after the last name.
         if (grpDesc.length() > 0) {
            grpDesc.deleteCharAt(grpDesc.length() - 1);
         }
      } catch (Exception e) {
         log.error(" #################### 业务单据生成凭证控制, ", e);
         // The error text is appended to whatever names were already collected, so the result can
         // hold a partial list followed by the message.
         grpDesc.append(ResManager.loadKDString("凭证模板获取凭证字号出错,请检查凭证模板设置", "DapFileUtil_9", "fi-ai-common"));
      }

      return grpDesc.toString();
   }
}
