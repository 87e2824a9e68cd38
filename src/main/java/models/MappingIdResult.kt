package models

import core.ObjectFactory

/** The payment app's reply to the mapping id request. */
class MappingIdResult(objectFactory: ObjectFactory) : AttributeMap(objectFactory)
