// Stand-in for the platform (absent here): parameter reading service over ParameterReader.
package kd.bos.param.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterReaderService;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public DynamicObject getBillParameter(String formId) {
        return ParameterReader.getBillParameter(formId);
    }
}
