/*
 * Holds a main entity type plus two lists, custom entities and custom fields, which a handler
 * fills by calling addEntity and addField.
 */
package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class AddCustFieldEventArgs {
    private MainEntityType mainEntityType;
    /**
     * Both lists start empty rather than null, so the add methods work before any setter is
     * called.
     */
    private List<PlugCustEntity> entities = new ArrayList<>();
    private List<PlugCustField> fields = new ArrayList<>();

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public List<PlugCustEntity> getEntities() {
        return entities;
    }

    /**
     * Replaces the list reference, so later addEntity calls append to the list passed in, and that
     * list must accept add.
     */
    public void setEntities(List<PlugCustEntity> entities) {
        this.entities = entities;
    }

    public void addEntity(PlugCustEntity entity) {
        this.entities.add(entity);
    }

    public List<PlugCustField> getFields() {
        return fields;
    }

    public void setFields(List<PlugCustField> fields) {
        this.fields = fields;
    }

    public void addField(PlugCustField field) {
        this.fields.add(field);
    }
}
