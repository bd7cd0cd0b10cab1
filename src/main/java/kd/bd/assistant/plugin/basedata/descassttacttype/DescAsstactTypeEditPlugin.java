package kd.bd.assistant.plugin.basedata.descassttacttype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.IFormView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Edit form plugin for a descriptive assistant type. On edit it trims the name and clears the
 * assistant type and value source when the value type changes. On load it locks fields depending
 * on whether the record is referenced and whether the form was opened for another create org. New
 * records get their create org from the form parameter and flex 101. Imported rows get their
 * display style, manual data type or value source filled in, and a value type 2 row without a
 * display property is rejected.
 */
public class DescAsstactTypeEditPlugin extends AbstractBillPlugIn {
    /**
     * Fields enabled only while the record is not referenced, when the create org matches.
     */
    private static final String[] REFENABLE = new String[] {"valuetype", "valuesource", "assistanttype", "ctrlstrategy"};

    /**
     * Fields all disabled when the form's createOrg parameter differs from the record's create
     * org.
     */
    private static final String[] CREATEORGENABLE = new String[] {"valuetype", "valuesource", "assistanttype", "ctrlstrategy", "number", "name", "filterdesc","displayproperty", "createorg"};


    private final static String ASSIST_TYPE_NAME = "name";

    private final static String VALUE_TYPE = "valuetype";

    private static final String VALUE_SOURCE = "valuesource";

    private static final String ASSISTANT_TYPE = "assistanttype";

    public static final String Key_ValueType = "valuetype";

    private static final String DISPROPS = "disprops";

    private final static String KEY_ASSISTANTTYPE = "assistanttype";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String property = e.getProperty().getName();
        super.propertyChanged(e);
        if (ASSIST_TYPE_NAME.equalsIgnoreCase(property)) {
            IDataModel model = this.getModel();
            // The trimmed value is written straight onto the data entity.
            DynamicObject assist = (DynamicObject)model.getDataEntity(true);
            String assistName = assist.getString(ASSIST_TYPE_NAME);
            if (StringUtils.isNotBlank(assistName)) {
                assist.set(ASSIST_TYPE_NAME,assistName.trim());

            }
        }
        if (VALUE_TYPE.equals(property)) {
            IDataModel model = this.getModel();
            // Only the first change in the set is read.
            String valueType = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotBlank(valueType)) {
                // Both dependent fields are cleared whenever a non-blank value type is chosen.
                model.setValue(ASSISTANT_TYPE,null);
                model.setValue(VALUE_SOURCE,null);
            }
        }

    }

    /**
     * Discription：在Load之后;
     *
     * @return void
     */
    @Override
    public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced("bd_desc_asstacttype", this.getModel().getDataEntity().getPkValue());
		IFormView view = this.getView();
		Object createOrg = this.getView().getFormShowParameter().getCustomParam("createOrg");
		Object modelCreateOrg = this.getModel().getValue("createorg_id");
		// The id is turned into a string so equals can compare it with the form parameter; a null
		// id never equals a non-null parameter.
		modelCreateOrg = modelCreateOrg == null ? null : modelCreateOrg.toString();
		// A mismatch disables the wider field set, otherwise only the reference-dependent fields
		// follow the reference state.
		if (createOrg != null && !createOrg.equals(modelCreateOrg)) {
			view.setEnable(Boolean.FALSE, CREATEORGENABLE);
		} else {
			view.setEnable(!isRefrenced, REFENABLE);
		}
		//参照后锁定创建组织
		if (isRefrenced){
			// Runs after both branches, so a referenced record keeps create org locked even when
			// the orgs match.
			view.setEnable(false, "createorg");
		}
	}


    @Override
    public void loadData(LoadDataEventArgs e) {

        super.loadData(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

        super.createNewData(e);
    }

    /**
     * 新建时回填创建组织和弹性域
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads flex record 101, the same flex id the selection controller filters on; the code
        // then reads the first element.
        DynamicObject[] bos_flexes = BusinessDataServiceHelper.load(new Object[] {101L},
                EntityMetadataCache.getDataEntityType("bos_flex"));
        //从界面参数获取创建组织
        Object createOrg = this.getView().getFormShowParameter().getCustomParam("createOrg");
        // The create org may be null when the form was opened without that parameter.
        this.getModel().setValue("createorg", createOrg);
        this.getModel().setValue("flexid",bos_flexes[0]);
    }



    public void beforeImportData(BeforeImportDataEventArgs e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

    }


    /**
     * 导入数据后补全显示属性、数据类型和值来源
     *
     * @param e
     */
    public void afterImportData(ImportDataEventArgs e) {
        String valueType = (String)this.getModel().getValue(VALUE_TYPE);
        // Value types 1 and 2 get a display style; 2 also needs a display property in the source
        // row and gets a fixed value source.
        Boolean isAssistantDetail = "2".equals(valueType);
        if ("1".equals(valueType) || isAssistantDetail) {
            String disStr = (String)this.getModel().getValue(DISPROPS);
            FlexProperty property = new FlexProperty();
            // The style is built from the existing disprops string and then has its display
            // property replaced.
            FlexProperty.DisplayStyle style = property.new DisplayStyle(disStr);
            Object dispValObj = this.getModel().getValue("displayproperty");
            /**辅助资料分录的显示属性为必输 有些数据在设置默认值时也为空*/
            final Object importData = e.getSourceData();
            if (ObjectUtils.isNotEmpty(importData)) {
                Map<String, Object> importDataMap = (Map<String, Object>)importData;
                //存在辅助资料分录的显示属性为空
                if (isAssistantDetail && ObjectUtils.isEmpty(importDataMap.get("displayproperty"))){
                    //取消当前导入动作
                    e.setCancel(true);
                    List<String> errorInfos = new ArrayList<String>(8);
                    errorInfos.add(ResManager.loadKDString("请填写“显示属性”。","DescAsstactTypeEditPlugin_0","bd-assistant-formplugin"));
                    //设置当前错误行的错误信息
                    e.setCancelMessages(((Integer)importDataMap.get("rowNum")-4),0,errorInfos);
                    // Returning here leaves disprops and valuesource unset for the cancelled row.
                    return;
                }

            }
            if (dispValObj != null) {
                style.setDisplayProperty(FlexProperty.DisplayProperty.forValue((String)dispValObj));
            } else {
                // With no display property the style falls back to Name.
                style.setDisplayProperty(FlexProperty.DisplayProperty.Name);
            }
            this.getModel().setValue(DISPROPS, style.toString());

        }
        // For type 3 the stored JSON holds type varchar, plus length when datamaxlen is set, for
        // example length 50 for datamaxlen 50.
        if ("3".equals(valueType)) {
            Map<String, Object> dataTypeVal = new HashMap<String, Object>();
            dataTypeVal.put("type", "varchar");
            Object val = this.getModel().getValue("datamaxlen");
            if (val != null) {
                dataTypeVal.put("length", val);
            }
            this.getModel().setValue("manuallydatatype", SerializationUtils.toJsonString(dataTypeVal));
        }
        if("2".equals(valueType)) {
            // Value type 2 always draws its values from this detail entity.
            this.getModel().setValue("valuesource", "bos_assistantdata_detail");
        }
    }
}
