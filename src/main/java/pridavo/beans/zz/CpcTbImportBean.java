/*
 * Imports drawing records from an Excel template and writes each accepted row into an external
 * drawing table with raw SQL. It plugs into ExcelImportBean through three hooks.
 * settingCustomImport() picks the Excel model, data source and temporary MBO; checkDataValid()
 * vets each staged row; doAddActBySQL() performs the insert. A further action opens the import
 * template for download.
 */
package pridavo.beans.zz;

import cpc.app.excel.CpcTbMboExcel;

import pridavo.beans.interfaces.ExcelImportBean;

import java.util.Date;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CpcTbImportBean extends ExcelImportBean
{
    @Override
    protected void settingCustomImport()
    {
        // Wires the shared import flow to CpcTbMboExcel, the Import_TableDS data source and the
        // ZZ_CPC_TB_IMP_TMP staging object. mboIdName is left null.
        excelModel = new CpcTbMboExcel(false,false);
        datasrc = "Import_TableDS";
        mboName = "ZZ_CPC_TB_IMP_TMP";
        mboIdName = null;
    }

    @Override
    protected void doAddActBySQL(MboRemote importMbo, DBShortcut dbs) throws MXException, Exception
    {
        // Builds an INSERT into the external table with 24 positional parameters, in the same
        // order as the column list.
        StringBuffer insertSQL = new StringBuffer();
        insertSQL.append("INSERT INTO [圖件SQL].[dbo].[tb圖件資料] ");
        insertSQL.append("([圖名],[新圖號],[版次],[專案],[舊圖號],[櫃別],[格別],[流水號],[卷別],[密等],");
        insertSQL.append("[設計公司],[繪圖者],[比例],[圖紙],[設備編號],[路徑碼],[檔名],[E],[分類],[細項],");
        insertSQL.append("[工場],[區域],[建檔日期],[借圖]) ");
        insertSQL.append("VALUES (:1,:2,:3,:4,:5,:6,:7,:8,:9,:10,:11,:12,:13,:14,:15,:16,:17,:18,:19,:20,:21,:22,:23,:24) ");
        
        SqlFormat sqlFormat = new SqlFormat(insertSQL.toString());
        // Parameters 1 to 22 are bound as ALN strings, each read from the staging row's attribute
        // of the same meaning.
        sqlFormat.setObject(1, "ALN", importMbo.getString("DIAGRAM_NAME"));
        sqlFormat.setObject(2, "ALN", importMbo.getString("NEW_DIAGRAM_NUMBER"));
        sqlFormat.setObject(3, "ALN", importMbo.getString("VERSION"));
        sqlFormat.setObject(4, "ALN", importMbo.getString("PROJECT"));
        sqlFormat.setObject(5, "ALN", importMbo.getString("OLD_DIAGRAM_NUMBER"));
        sqlFormat.setObject(6, "ALN", importMbo.getString("COUNTER"));
        sqlFormat.setObject(7, "ALN", importMbo.getString("POSITION"));
        sqlFormat.setObject(8, "ALN", importMbo.getString("SERIAL_NUM"));
        sqlFormat.setObject(9, "ALN", importMbo.getString("VOLUME"));
        sqlFormat.setObject(10, "ALN", importMbo.getString("AIRTIGHT"));
        sqlFormat.setObject(11, "ALN", importMbo.getString("DESIGN_COMPANY"));
        sqlFormat.setObject(12, "ALN", importMbo.getString("DESIGNER"));
        sqlFormat.setObject(13, "ALN", importMbo.getString("SCALE"));
        sqlFormat.setObject(14, "ALN", importMbo.getString("PAPER"));
        sqlFormat.setObject(15, "ALN", importMbo.getString("EQUIPMENT_NUMBER"));
        sqlFormat.setObject(16, "ALN", importMbo.getString("PATH_CODE"));
        sqlFormat.setObject(17, "ALN", importMbo.getString("FILE_NAME"));
        sqlFormat.setObject(18, "ALN", importMbo.getString("E"));
        sqlFormat.setObject(19, "ALN", importMbo.getString("CLASSIFICATION"));
        sqlFormat.setObject(20, "ALN", importMbo.getString("SUBDIVISION"));
        sqlFormat.setObject(21, "ALN", importMbo.getString("WORKSHOP"));
        sqlFormat.setObject(22, "ALN", importMbo.getString("AREA"));
        // Parameter 23 is the time of the insert, not a value from the spreadsheet.
        sqlFormat.setDate(23, new Date());
        // Parameter 24 is bound as a YORN value taken from IS_BORROWED.
        sqlFormat.setObject(24, "YORN", importMbo.getString("IS_BORROWED"));
        
        try
        {
            // Each row is committed on its own, so rows inserted before a failing row stay in the
            // table. A failure rolls back only the current statement and then rethrows the same
            // exception.
            dbs.execute(sqlFormat);
            dbs.commit();
        }
        catch(MXException ex)
        {
            dbs.rollBack();
            throw ex;
        }
        catch(Exception ex)
        {
            dbs.rollBack();
            throw ex;
        }
    }
    
    /**
     * 下載匯入範本
     */
    public int downloadImportTemplate() throws MXException, Exception
    {
        // Opens the fixed template workbook address in a modal new window and returns 1.
        StringBuffer url = new StringBuffer();

        url.append("http://docs.example/default/圖件資料匯入_v1.xlsx");
        String options = "width=700,height=450,status=yes,resizable=yes,top=100,left=200,dependent=yes,alwaysRaised=no,modal=yes";    
        this.clientSession.getCurrentApp().openURL(url.toString(), true, null, options);
        return 1;
    }
    
    /**
     * 自訂義資料驗證
     */
    @Override
    protected void checkDataValid(MboRemote impMbo) throws ExcelImportBean.DataValidationApplicationException, MXApplicationException, Exception
    {    
        // WORKSHOP and AREA are optional, but when either is non-empty it must be exactly four
        // ASCII letters or digits. The length is checked before the pattern, so "AB1" fails with
        // the four-character message and "AB-1" fails with the letters-or-digits message.
        String regex = "[a-zA-Z0-9]{4}";
        try
        {
            String workshop = impMbo.getString("WORKSHOP");
            if(workshop != null && !workshop.isEmpty())
            {
                if(workshop.length() != 4)
                { 
                    throw new ExcelImportBean.DataValidationApplicationException("欄位「工場」需為四碼！");
                }
                
                if(!workshop.matches(regex))
                { 
                    throw new ExcelImportBean.DataValidationApplicationException("欄位「工場」只可為數字或英文！");
                }
            }
            
            String area = impMbo.getString("AREA");
            if(area != null && !area.isEmpty())
            {
                if(area.length() != 4)
                { 
                    throw new ExcelImportBean.DataValidationApplicationException("欄位「區域」需為四碼！");
                }
                
                if(!area.matches(regex))
                { 
                    throw new ExcelImportBean.DataValidationApplicationException("欄位「區域」只可為數字或英文！");
                }
            }
        }
        catch (ExcelImportBean.DataValidationApplicationException ex) 
        {
            throw ex;
        }
        catch (MXApplicationException ex) 
        {
            throw ex;
        }
        catch (Exception ex) 
        {
            throw ex;
        }
    }
    
    
}
